/*
 * Supplies the app name's string resource and resolves any string resource id through the given
 * context.
 */
package com.mivorio.dev794332.app980307;

import android.content.Context;

/**
 * The name a share text falls back to.
 */
public final class ResourceNames {
    private ResourceNames() {
    }

    public static int getNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
