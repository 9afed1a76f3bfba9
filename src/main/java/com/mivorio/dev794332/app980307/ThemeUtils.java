/*
 * Resolves colours and resources for the player controls from theme attributes, with a fallback
 * when an attribute is unset, and derives contrast and inactive tints by arithmetic on ARGB
 * channels. A themed context from getThemedContext feeds resolveColor, and its results feed
 * getContrastColor and getAccentColor.
 */
package com.mivorio.dev794332.app980307;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the player controls.
 */
public final class ThemeUtils {
    static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when it is unset.
     */
    public static int getAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed, so only an attribute that names a resource yields its id; a
        // literal colour or dimension gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The inactive tint: the theme's secondary text colour, or the primary one at half alpha.
     */
    public static int getSecondaryTextColor(Context themed, int primary) {
        // Example: primary 0xFF202020 keeps its RGB and gets alpha 0x80, giving 0x80202020 when
        // the theme has no secondary colour.
        return resolveColor(themed, android.R.attr.textColorSecondary, (primary & 0x00FFFFFF) | 0x80000000);
    }

    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, DEFAULT_COLOR);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, after getColor has produced its value, so an exception still
            // returns the array to the pool.
            a.recycle();
        }
    }

    /**
     * The bar colour under the given toolbar theme.
     */
    public static int getToolbarColor(Context context, int themeRes) {
        return resolveColor(getThemedContext(context, themeRes), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the given background.
     */
    public static int getContrastColor(int background) {
        // The weights add up to 1000, so luminance stays within 0 to 255; mid grey 0xFF808080
        // gives 128 and so takes black.
        int luminance = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The inactive tint: halfway from the primary colour to the bar colour.
     */
    public static int getAccentColor(int toolbarBackground, int primary) {
        // Each channel is averaged with integer division and alpha comes from primary: bar red 0
        // and primary red 255 give 127.
        return Color.argb(Color.alpha(primary),
                (Color.red(toolbarBackground) + Color.red(primary)) / 2,
                (Color.green(toolbarBackground) + Color.green(primary)) / 2,
                (Color.blue(toolbarBackground) + Color.blue(primary)) / 2);
    }

    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    public static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
