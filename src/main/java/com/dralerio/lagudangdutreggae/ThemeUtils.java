/*
 * Every lookup resolves one attribute against the given context's theme, reads index 0 of the
 * resulting TypedArray and recycles it before returning; obtainStyle yields a context whose theme
 * these lookups then read.
 */
package com.dralerio.lagudangdutreggae;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and references from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour of a theme attribute (the default colour of a colour list), or 0 without one.
     */
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource a theme attribute refers to, such as a style, or 0 when it refers to none.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resourceId = values.getResourceId(0, 0);
        // Recycled right after the read; the array must not be touched once it is back in the
        // pool.
        values.recycle();
        return resourceId;
    }

    /**
     * The context with the theme themeRes laid over its own theme.
     */
    static Context obtainStyle(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Unlike the primary lookup, the caller picks the value used when the theme lacks
     * textColorSecondary.
     */
    static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // Index 0 is the only entry, as the attribute array holds one.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
