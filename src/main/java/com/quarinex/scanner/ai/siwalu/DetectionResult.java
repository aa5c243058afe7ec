package com.quarinex.scanner.ai.siwalu;

import java.util.ArrayList;
import java.util.List;

/** What the {@link ObjectDetector} found in one image, most confident first. */
public class DetectionResult {
    /** Detections below this confidence are not cropped to. */
    private static final double MIN_CROP_CONFIDENCE = 0.5;
    private final List<CropCandidate.Detection> detections;

    public DetectionResult(List<CropCandidate.Detection> detections) {
        this.detections = detections;
    }

    /** The detections, most confident first. */
    public List<CropCandidate.Detection> candidates() {
        return detections;
    }

    public List<Recognition> getRecognitions() {
        return new ArrayList<>(detections);
    }

    /** The detection to crop the image to for classification, or null for the whole image. */
    public CropCandidate getBestGuess() {
        return detections.isEmpty() || detections.get(0).getConfidence() < MIN_CROP_CONFIDENCE
                ? null : new CropCandidate(detections.get(0));
    }

    /** The detection to crop the preview image to, or null for the whole image. */
    public CropCandidate getPreviewCandidate() {
        return getBestGuess();
    }
}
