package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colors from the theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, or 0. */
    public static int resolveAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attribute, value, true) ? value.resourceId : 0;
    }

    /** The primary text color of a style. */
    public static int getTextColor(Context context, int style) {
        TypedArray values = context.obtainStyledAttributes(style, new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }
}
