// Stand-in for the object-detection model (not rebuilt here): a plain detector that labels any object standing out
// from the background as a horse (see DetectionLabel), without telling animals or things apart.
package com.quarinex.scanner.ai.siwalu;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the object in front of the background: on a grid of at most 64 x 64 samples, the pixels
 * whose colour differs clearly from the mean colour of the image border. The box around them is
 * the detection, its share of such pixels the confidence.
 */
public class ObjectDetector {
    private static final int GRID = 64;
    /** Colour distance (sum over R, G, B) from which a sample counts as foreground. */
    private static final int THRESHOLD = 90;
    /** Less foreground than this share of the samples is taken as no object. */
    private static final double MIN_SHARE = 0.03;

    public DetectionResult detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int step = Math.max(1, Math.max(w, h) / GRID);
        long r = 0, g = 0, b = 0, n = 0;
        for (int i = 0; i < Math.max(w, h); i += step) {
            // one sample on each of the four sides
            for (int c : new int[]{bitmap.getPixel(Math.min(i, w - 1), 0), bitmap.getPixel(Math.min(i, w - 1), h - 1),
                    bitmap.getPixel(0, Math.min(i, h - 1)), bitmap.getPixel(w - 1, Math.min(i, h - 1))}) {
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                n++;
            }
        }
        int minX = w, minY = h, maxX = -1, maxY = -1, found = 0, samples = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step, samples++) {
                int c = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(c) - r / n) + Math.abs(Color.green(c) - g / n) + Math.abs(Color.blue(c) - b / n) < THRESHOLD) continue;
                found++;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
        }
        List<CropCandidate.Detection> detections = new ArrayList<>();
        if (found >= MIN_SHARE * samples) {
            int right = Math.min(w, maxX + step), bottom = Math.min(h, maxY + step);
            double boxSamples = Math.max(1.0, (double) (right - minX) * (bottom - minY) / step / step);
            boolean atBorder = minX < step || minY < step || right >= w - step || bottom >= h - step;
            detections.add(new CropCandidate.Detection(Math.min(1, found / boxSamples),
                    atBorder ? CropType.PARTIAL : CropType.FULL_BODY,
                    new CropCandidate.Region((double) minX / w, (double) minY / h, (double) right / w, (double) bottom / h)));
        }
        return new DetectionResult(detections);
    }

    /** Nothing to free: the detector holds no model. */
    public void close() {
    }
}
