package com.velvarex.tv

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache

class FlashApp : Application(), ImageLoaderFactory {
    /**
     * Coil uses this loader app-wide because the Application implements ImageLoaderFactory.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .memoryCache {
                // Explicit cap on the in-memory image cache so long lists of
                // images can't grow it without bound; Coil evicts
                // least-recently-used entries as new ones load.
                MemoryCache.Builder(this)
                    // 48 MB
                    .maxSizeBytes(48 * 1024 * 1024)
                    .build()
            }
            .build()
}
