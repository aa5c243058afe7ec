package results;

import android.graphics.Bitmap;
import android.net.Uri;

import com.quarinex.scanner.feedback.CorrectFeedback;
import com.quarinex.scanner.feedback.ResultFeedbackFalse;
import com.quarinex.scanner.history.HistoryEntry;

import java.io.File;

import data.RecognitionList;
import gf.BitmapSource;
import gf.StoredImage;
import history.HistoryEntryResolverFactory;
import records.LocalHistoryRecords;
import resolving.Resolvable;

/**
 * A scan as the result screens show it. Records made on this device are backed by a stored
 * {@link HistoryEntry} and belong to the user ({@link #owned()}).
 */
public class HistoryRecord {
    private final HistoryEntry entry;

    public HistoryRecord(HistoryEntry entry) {
        this.entry = entry;
    }

    public long getTimestamp() {
        return entry.getTimestamp();
    }

    /** Null while the scan has no result yet. */
    public RecognitionList getRecognitions() {
        return HistoryEntryResolverFactory.toRecognitions(entry.getResult());
    }

    /** The user's side of the record; null for records of other users. */
    public Owned owned() {
        return new Owned();
    }

    public Resolvable<HistoryRecord> asResolvable() {
        return LocalHistoryRecords.resolvable(getTimestamp());
    }

    /** The cropped scan image, or null when it was not stored. */
    public BitmapSource<Bitmap> imageCropped() {
        if (!entry.bitmapCroppedExists()) return null;
        return new StoredImage(Uri.fromFile(new File(entry.getBitmapCroppedPath())));
    }

    /** A judgement the user gave on this record. */
    public interface FeedbackState {
        FeedbackVariant getVariant();
    }

    public class Owned {
        public HistoryEntry historyEntry() {
            return entry.isDeleted() ? null : entry;
        }

        /** Null until the user gave feedback. */
        public FeedbackState feedbackState() {
            final com.quarinex.scanner.feedback.ResultFeedback feedback = entry.getResultFeedback();
            if (feedback == null) return null;
            FeedbackVariant variant = feedback instanceof CorrectFeedback ? FeedbackVariant.Positive.INSTANCE
                    : feedback instanceof ResultFeedbackFalse ? FeedbackVariant.Negative.INSTANCE : FeedbackVariant.Neutral.INSTANCE;
            return () -> variant;
        }

        public RecognitionList getRecognitions() {
            return HistoryRecord.this.getRecognitions();
        }
    }
}
