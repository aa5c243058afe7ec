/*
 * Runs a TensorFlow Lite model on the device over each image of a history entry. The constructor
 * checks both model files, reads one label per line and loads the interpreter. classify scales
 * each image down, feeds its RGB values to the interpreter, pairs each output score with the label
 * at the same index, and hands the per-image lists to ClassificationResultFiltered.average.
 * release closes the interpreter, so classify must not be called after it.
 */
package com.quarinex.scanner.ai.siwalu;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.quarinex.scanner.history.HistoryEntry;

import org.tensorflow.lite.Interpreter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Classifies on the device with the downloaded model (TensorFlow Lite). */
public class OfflineClassifier implements Classifier {

    private static final int MAX_SIDE = 64;
    private final Interpreter interpreter;
    private final String[] labels;

    /**
     * @throws FileNotFoundException if a model file is missing
     * @throws RuntimeException "Failed to load model from ..." if the model is broken
     */
    public OfflineClassifier(AssetManager assets, ModelFile model, ModelFile labels) throws IOException {
        // exists also rejects empty files, so a zero-byte download fails here rather than in the
        // interpreter.
        if (!model.exists() || !labels.exists()) {
            throw new FileNotFoundException("Offline model files missing: " + model + ", " + labels);
        }
        // Surrounding newlines are trimmed before splitting, and each label's own carriage return
        // or spaces are trimmed later, in classify.
        this.labels = new String(Files.readAllBytes(labels.getFile().toPath()), StandardCharsets.UTF_8).trim().split("\n");
        this.interpreter = new Interpreter(model.getFile());
    }

    @Override
    public ClassificationResultFiltered classify(HistoryEntry entry) throws Exception {
        List<List<ClassificationRecognition>> perImage = new ArrayList<>();
        for (Bitmap image : ClassificationResultFiltered.imagesOf(entry)) {
            // Thread.interrupted clears the flag as it checks it, and the check falls between
            // images, so an image already running still finishes.
            if (Thread.interrupted()) throw new InterruptedException("Classification interrupted.");
            // There is one score per label, so the labels file must have as many lines as the
            // model has outputs.
            float[][] output = new float[1][labels.length];
            interpreter.run(new float[][][]{pixels(image)}, output);
            List<ClassificationRecognition> recognitions = new ArrayList<>();
            for (int i = 0; i < labels.length; i++) {
                recognitions.add(new ClassificationRecognition(labels[i].trim(), output[0][i]));
            }
            perImage.add(recognitions);
        }
        return ClassificationResultFiltered.average(perImage);
    }

    /** RGB values (0..1) of the image scaled down to at most MAX_SIDE pixels a side. */
    private static float[][] pixels(Bitmap image) {
        // The scale is capped at 1, so images are never enlarged: 640 x 480 gets scale 0.1 and
        // becomes 64 x 48, which gives 3072 rows of three values.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(image.getWidth(), image.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        int[] argb = new int[small.getWidth() * small.getHeight()];
        small.getPixels(argb, 0, small.getWidth(), 0, 0, small.getWidth(), small.getHeight());
        float[][] rgb = new float[argb.length][];
        for (int i = 0; i < argb.length; i++) {
            rgb[i] = new float[]{(argb[i] >> 16 & 255) / 255f, (argb[i] >> 8 & 255) / 255f, (argb[i] & 255) / 255f};
        }
        return rgb;
    }

    @Override
    public void release() {
        interpreter.close();
    }
}
