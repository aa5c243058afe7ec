// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (its native library does not load on the JVM). It runs
// the small colour-prototype models that the replacement inference server (stubs/servers/inference) serves: one line of
// six numbers per output class (mean R, G, B, mean saturation, brightness spread, skin-tone share, all 0..1).
// Input: float[1][pixels][3] RGB in 0..1. Output: float[1][classes], probabilities that add up to 1.
package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Interpreter implements AutoCloseable {
    private static final double SIGMA = 0.15;
    private float[][] prototypes;

    public Interpreter(File modelFile) {
        this(readOrFail(modelFile), modelFile.getPath());
    }

    public Interpreter(ByteBuffer model) {
        this(StandardCharsets.UTF_8.decode(model.duplicate()).toString(), "buffer");
    }

    private Interpreter(String model, String source) {
        List<float[]> rows = new ArrayList<>();
        try {
            for (String line : model.split("\n")) {
                if (line.trim().isEmpty()) continue;
                String[] parts = line.trim().split("\\s+");
                if (parts.length != 6) throw new IllegalArgumentException("row with " + parts.length + " values");
                float[] row = new float[6];
                for (int i = 0; i < 6; i++) row[i] = Float.parseFloat(parts[i]);
                rows.add(row);
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Failed to load model from " + source + ": " + e.getMessage(), e);
        }
        if (rows.isEmpty()) throw new IllegalArgumentException("Failed to load model from " + source + ": no classes");
        prototypes = rows.toArray(new float[0][]);
    }

    private static String readOrFail(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to load model from " + file + ": " + e, e);
        }
    }

    /** Colour features of the pixels, then a Gaussian-kernel softmax over the distances to each class prototype. */
    public void run(Object input, Object output) {
        if (prototypes == null) throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        float[][] pixels = ((float[][][]) input)[0];
        float[] out = ((float[][]) output)[0];
        double[] f = features(pixels);
        double[] logits = new double[prototypes.length];
        double max = Double.NEGATIVE_INFINITY, sum = 0;
        for (int c = 0; c < prototypes.length; c++) {
            double d2 = 0;
            for (int i = 0; i < 6; i++) d2 += (f[i] - prototypes[c][i]) * (f[i] - prototypes[c][i]);
            logits[c] = -d2 / (2 * SIGMA * SIGMA);
            max = Math.max(max, logits[c]);
        }
        for (int c = 0; c < logits.length; c++) sum += logits[c] = Math.exp(logits[c] - max);
        for (int c = 0; c < logits.length && c < out.length; c++) out[c] = (float) (logits[c] / sum);
    }

    static double[] features(float[][] pixels) {
        double r = 0, g = 0, b = 0, sat = 0, v = 0, v2 = 0, skin = 0;
        for (float[] p : pixels) {
            double max = Math.max(p[0], Math.max(p[1], p[2])), min = Math.min(p[0], Math.min(p[1], p[2]));
            r += p[0]; g += p[1]; b += p[2];
            sat += max > 0 ? (max - min) / max : 0;
            v += max; v2 += max * max;
            // a common RGB skin-tone rule
            if (p[0] > 0.37 && p[1] > 0.16 && p[2] > 0.08 && p[0] > p[1] && p[0] > p[2] && p[0] - p[1] > 0.06 && max - min > 0.06) skin++;
        }
        int n = Math.max(1, pixels.length);
        double mean = v / n;
        return new double[]{r / n, g / n, b / n, sat / n, Math.sqrt(Math.max(0, v2 / n - mean * mean)), skin / n};
    }

    @Override
    public void close() {
        prototypes = null;
    }
}
