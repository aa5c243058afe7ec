package com.quarinex.scanner.ai.siwalu;

import android.graphics.Bitmap;

import com.quarinex.scanner.exceptions.BitmapLoadingFailed;
import com.quarinex.scanner.history.HistoryEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a classifier returns: the recognitions of all images of an entry averaged per breed key, sorted by confidence
 * (best guess first), without the weak ones (below 5 %) and at most three.
 */
public class ClassificationResultFiltered extends ClassificationResult2 {
    private static final long serialVersionUID = 1L;
    private static final double MIN_CONFIDENCE = 0.05;
    private static final int MAX_RECOGNITIONS = 3;

    public ClassificationResultFiltered(List<ClassificationRecognition> sortedRecognitions) {
        super(sortedRecognitions);
    }

    /** Averages the per-image recognitions (confidences of one key within an image add up). */
    public static ClassificationResultFiltered average(List<List<ClassificationRecognition>> perImage) {
        Map<String, Double> sums = new LinkedHashMap<>();
        for (List<ClassificationRecognition> image : perImage) {
            for (ClassificationRecognition r : image) sums.merge(r.getBreedKey(), r.getConfidence(), Double::sum);
        }
        List<ClassificationRecognition> kept = new ArrayList<>();
        for (Map.Entry<String, Double> e : sums.entrySet()) {
            double mean = Math.min(1.0, e.getValue() / Math.max(1, perImage.size()));
            if (mean >= MIN_CONFIDENCE) kept.add(new ClassificationRecognition(e.getKey(), mean));
        }
        kept.sort((a, b) -> Double.compare(b.getConfidence(), a.getConfidence()));
        if (kept.isEmpty()) kept.add(new ClassificationRecognition("nothing", 0.99));
        return new ClassificationResultFiltered(new ArrayList<>(kept.subList(0, Math.min(MAX_RECOGNITIONS, kept.size()))));
    }

    /** The images to classify: the classifiable crops, or the cropped image when the entry has none. */
    static List<Bitmap> imagesOf(HistoryEntry entry) throws BitmapLoadingFailed {
        List<Bitmap> images = entry.getNClassifiableImages() > 0 ? entry.getClassifiableImages() : new ArrayList<>();
        if (images.isEmpty() && entry.isBitmapCroppedAvailable()) images.add(entry.getBitmapCropped());
        if (images.isEmpty()) throw new IllegalStateException("History entry " + entry.getTimestamp() + " has no image to classify.");
        return images;
    }
}
