package com.quarinex.scanner.gui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;

import breeds.Breed;
import breeds.BreedImageLoader;

/** Loads breed pictures with Glide. */
public final class GlideImageLoader {
    private GlideImageLoader() {}

    /** Loads the breed's picture into the view (the builder's placeholder when it has none), round when circleCrop. */
    public static void loadBreedImage(ImageView target, Breed breed, RequestBuilder<Drawable> builder,
                                      ImageCachePolicy cachePolicy, boolean circleCrop) {
        BreedImageLoader image = breed.getImage();
        RequestBuilder<Drawable> request = builder.load(image == null ? null : image.getImageUrl())
                .diskCacheStrategy(cachePolicy.strategy);
        if (circleCrop) request = request.circleCrop();
        request.into(target);
    }
}
