package com.dralerio.lagudangdutreggae;

import com.bumptech.glide.d.a_2;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that prefers the ARGB_8888 format, four bytes per pixel, when decoding.
 */
public class GlideConfiguration implements a_2 {
    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
