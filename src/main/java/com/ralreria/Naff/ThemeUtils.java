package com.ralreria.Naff;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme, and colours from a theme overlay such as the toolbar's.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points to, or 0 when it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The colour of an attribute of the context's theme, or -1 when it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            ColorStateList colors = a.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : -1;
        } finally {
            a.recycle();
        }
    }

    /** The context with the given theme laid over its own. */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the (themed) context. */
    public static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of the (themed) context; the primary colour when it has none. */
    public static int getSecondaryTextColor(Context themed, int primaryColor) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return color != -1 ? color : primaryColor;
    }
}
