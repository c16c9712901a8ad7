/*
 * Stand-in for the ad service, which can't be had here: it shows no ad. The screens call it
 * where the real service would load an ad into their ad layout.
 */
package com.ralreria.Naff;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load an ad into the layout; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads after the activity restarts; there are none. */
    public static void refresh() {
    }
}
