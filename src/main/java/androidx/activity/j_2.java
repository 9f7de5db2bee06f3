/*
 * One static guard that stops a caller at once on a null reference.
 */
package androidx.activity;

public final class j_2 {
    /** Throws NullPointerException for a null value. */
    public static void g(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
    }
}
