package com.ralreria.Naff;

import android.content.Context;

/**
 * The application's label, which the screens share when there is nothing else to share.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The resource id of the application's label, 0 when the label is not a resource. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label text for an id from getLabelId. */
    public static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
