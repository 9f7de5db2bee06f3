/*
 * MainActivity calls b with a b_2 for activity results or with a permission-to-granted map.
 */
package androidx.activity.result;

/** Receives the result that a launcher hands back. */
public interface c_2 {
    void b(Object obj);
}
