/*
 * Glide module that sets the preferred decode format to ARGB_8888 and registers no extra
 * components.
 */
package com.mivorio.dev794332.app980307;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 stores 4 bytes per pixel, against 2 for RGB_565, in return for full colour and
        // alpha.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
