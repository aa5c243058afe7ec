package com.quarinex.scanner.gui;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/** Whether loaded images are kept in the disk cache. */
public enum ImageCachePolicy {
    NEVER(DiskCacheStrategy.NONE), ALWAYS(DiskCacheStrategy.ALL);

    public final DiskCacheStrategy strategy;

    ImageCachePolicy(DiskCacheStrategy strategy) { this.strategy = strategy; }
}
