package com.mivorio.dev794332.app980307;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Asks for 32-bit ARGB_8888 bitmaps, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
