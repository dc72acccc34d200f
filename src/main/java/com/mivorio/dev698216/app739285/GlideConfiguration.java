/*
 * Glide module that sets Glide's bitmap decode preference to ARGB_8888, trading memory, four bytes
 * per pixel, for full color and alpha; it registers no extra components.
 */
package com.mivorio.dev698216.app739285;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Nothing to register; GlideModule requires the method.
    }
}
