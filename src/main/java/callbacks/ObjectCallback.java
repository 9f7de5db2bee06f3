/*
 * Same shape as c_2: one method b taking any object.
 */
package callbacks;

public interface ObjectCallback {
    void b(Object obj);
}
