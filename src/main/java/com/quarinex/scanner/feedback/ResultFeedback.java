package com.quarinex.scanner.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import com.quarinex.scanner.ai.siwalu.ClassificationRecognition;
import com.quarinex.scanner.ai.siwalu.ClassificationResult;
import com.quarinex.scanner.exceptions.BitmapLoadingFailed;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryRepository;
import com.quarinex.scanner.persisting.persistable.Persistable;
import com.quarinex.scanner.persisting.persistable.PersistableManager;
import com.quarinex.scanner.persisting.persistable.ResultFeedbackStore;
import com.quarinex.scanner.services.LazyPendingRequestSenderService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

import requests.FeedbackServer;
import requests.PendingRequest;

/**
 * The user's verdict on the result of a history entry. It is kept with the entry and in the
 * {@link ResultFeedbackStore} until it was sent. Subclasses name the kind of verdict and may add
 * their details.
 */
public abstract class ResultFeedback extends Persistable implements PendingRequest {
    private static final long serialVersionUID = 1L;

    private final Long historyEntryTimestamp;
    /** The result the verdict is about, as the app showed it. */
    private final String result;
    private transient HistoryEntry historyEntry;

    protected ResultFeedback(HistoryEntry historyEntry) {
        this.historyEntry = historyEntry;
        this.historyEntryTimestamp = historyEntry == null ? null : historyEntry.getTimestamp();
        this.result = historyEntry == null || !historyEntry.hasResult() ? null : describe(historyEntry.getResult());
    }

    /** The breed keys and confidences, e.g. "arabian 83.0%, pinto 12.0%". */
    private static String describe(ClassificationResult result) {
        StringBuilder text = new StringBuilder();
        for (ClassificationRecognition recognition : result.getRecognitions()) {
            if (text.length() > 0) text.append(", ");
            text.append(recognition.getBreedKey()).append(' ').append(recognition.getConfidenceStringBasic());
        }
        return text.toString();
    }

    public Long getHistoryEntryTimestamp() {
        return historyEntryTimestamp;
    }

    /** The kind of verdict, e.g. TrueResultFeedback. */
    public String getKind() {
        return getClass().getSimpleName();
    }

    /** True when the user allows the entry's image to be sent with the verdict. */
    public boolean isUploadImage() {
        return false;
    }

    /** A text for the app makers describing this verdict. */
    public String getFeedbackDetails() {
        return getKind() + " on history entry " + historyEntryTimestamp + " (result: " + result + ")";
    }

    /** Registers the verdict the user just gave: with its entry, and in the queue to be sent. */
    public void show(Activity activity) {
        if (historyEntry != null && !historyEntry.isDeleted()) historyEntry.setResultFeedback(this);
        persist();
        LazyPendingRequestSenderService.requestProcessing();
    }

    @Override
    public void execute() throws java.io.IOException, JSONException, BitmapLoadingFailed {
        JSONObject body = new JSONObject().put("type", "result_feedback").put("kind", getKind())
                .put("history_entry", historyEntryTimestamp).put("result", result).put("details", getFeedbackDetails());
        HistoryEntry entry = isUploadImage() && historyEntryTimestamp != null ? HistoryRepository.getInstance().getEntry(historyEntryTimestamp) : null;
        if (entry != null && entry.bitmapHighQualityExists()) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            entry.getBitmapHighQuality().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            body.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        }
        FeedbackServer.post(body);
        delete();
    }

    @Override
    public long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    protected PersistableManager fetchSpecificPersistableManager() {
        return ResultFeedbackStore.getInstance();
    }
}
