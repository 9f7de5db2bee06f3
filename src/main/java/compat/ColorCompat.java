/*
 * Reads a themed color resource through Context.getColor, available from API 23.
 */
package compat;

import android.content.Context;

public final class ColorCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
