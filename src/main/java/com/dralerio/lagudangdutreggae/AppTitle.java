/*
 * Returns the application label from the package manager as the title; the theme index is ignored
 * and getIndex always gives 0.
 */
package com.dralerio.lagudangdutreggae;

import android.content.Context;

/**
 * The app's title as the user sees it. The app has one theme, at index 0, so every index gives
 * the application label.
 */
final class AppTitle {
    private AppTitle() {
    }

    static String get(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getIndex(Context context) {
        return 0;
    }
}
