/*
 * One boolean query; its shape matches SplashCondition's.
 */
package callbacks;

public interface ConditionCallback {
    boolean shouldKeepSplash();
}
