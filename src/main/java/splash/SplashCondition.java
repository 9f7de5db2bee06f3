/*
 * Shares the shape of ConditionCallback: a single boolean query.
 */
package splash;

/** Asked before each frame while the splash shows; true keeps it up. */
public interface SplashCondition {
    boolean shouldKeepSplash();
}
