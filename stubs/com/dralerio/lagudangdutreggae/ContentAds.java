/*
 * STAND-IN for the app's ad service, which is not rebuilt. It only lets the screens' calls run:
 * show() leaves the ad layout empty and hidden, and refresh() does nothing.
 */
package com.dralerio.lagudangdutreggae;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class ContentAds {
    private ContentAds() {
    }

    public static void show(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
