/*
 * Loads the image of the breed at the given index, without caching, into the centered view. It
 * then hands the index and the whole list to the inherited showRecognitions.
 */
package com.quarinex.scanner.gui;

import android.content.Context;
import android.util.AttributeSet;

import breeds.Breed;
import data.RecognitionList;

public class RecognitionBadgeIcon extends PieChartBadgeIcon {

    public RecognitionBadgeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecognition(int recognitionIndex, RecognitionList recognitions, boolean animate) {
        // Valid indices run from 0 to size - 1, so an empty list rejects every index.
        if (recognitionIndex < 0 || recognitionIndex > recognitions.size() - 1) {
            throw new IllegalArgumentException("The given recognitionIndex is invalid.");
        }

        Breed breed = recognitions.get(recognitionIndex).breed();
        GlideImageLoader.loadBreedImage(this.getCenteredImageView(), breed, this.getGlideRequestBuilder(),
                ImageCachePolicy.NEVER, true);

        showRecognitions(recognitionIndex, recognitions, animate);
    }
}
