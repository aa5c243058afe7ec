/*
 * Classifies an entry through the inference server. Each image from
 * ClassificationResultFiltered.imagesOf is compressed to JPEG at quality 90 and sent on its own,
 * and the returned lists are combined by ClassificationResultFiltered.average. One failed request
 * aborts the whole entry, and release frees the API controller.
 */
package com.quarinex.scanner.ai.siwalu;

import android.graphics.Bitmap;

import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailed;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailed;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.server.inference.OnlineInferenceApiController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Sends each classifiable image of an entry to the inference server and averages the answers. */
public class OnlineClassifier implements Classifier {

    private final OnlineInferenceApiController api = new OnlineInferenceApiController();

    @Override
    public ClassificationResultFiltered classify(HistoryEntry entry) throws Exception {
        List<Bitmap> images = ClassificationResultFiltered.imagesOf(entry);
        List<List<ClassificationRecognition>> perImage = new ArrayList<>();
        for (Bitmap image : images) {
            // This is checked between uploads, so an interrupt stops the loop before the next
            // request and drops the answers gathered so far.
            if (Thread.interrupted()) throw new InterruptedException("Classification interrupted.");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            try {
                perImage.add(api.classify(jpeg.toByteArray()));
            } catch (ServerRequestFailed e) {
                // The server failure's retryable flag is passed on, so the caller can tell a
                // retryable failure from a final one.
                throw new ClassificationFailed("The inference server could not classify the history entry "
                        + entry.getTimestamp() + ": " + e.getMessage(), e, e.isRetryable());
            }
        }
        return ClassificationResultFiltered.average(perImage);
    }

    @Override
    public void release() {
        api.release();
    }
}
