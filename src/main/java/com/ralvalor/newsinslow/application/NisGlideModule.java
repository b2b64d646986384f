package com.ralvalor.newsinslow.application;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Makes Glide's annotation processor generate GlideApp in this package.
 */
@GlideModule
public final class NisGlideModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        // No Glide v3 modules are declared in the manifest.
        return false;
    }
}
