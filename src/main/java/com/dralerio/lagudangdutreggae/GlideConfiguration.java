/*
 * A Glide module that has Glide prefer ARGB_8888 when decoding images, not its default format; it
 * registers no extra components.
 */
package com.dralerio.lagudangdutreggae;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
