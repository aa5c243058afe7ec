/*
 * Keeps one scan in history: a persisted record of the classification result, user feedback, flags
 * and input media, with its bitmaps stored as separate files under the entry's root directory.
 * Setters write a bitmap file or field and then call persist(), and each bitmap may be set only
 * once. A lock file whose age is checked against a timeout marks the entry as in use. A rerun
 * entry is copied from a template entry, and persist() deletes that template once the rerun holds
 * enough data and the template has no result. The cropped and high quality bitmaps are cached in
 * transient fields and reloaded from their files on demand.
 */
package com.quarinex.scanner.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.quarinex.scanner.MainApp;
import com.quarinex.scanner.ai.siwalu.ClassificationResult2;
import com.quarinex.scanner.exceptions.BitmapLoadingFailed;
import com.quarinex.scanner.feedback.ResultFeedback;
import com.quarinex.scanner.persisting.persistable.Persistable;
import com.quarinex.scanner.persisting.persistable.PersistableManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import pe.NetworkConstants;
import imaging.BitmapUtils;
import input.InputImageOrVideo;
import util.BitmapFiles;
import util.Logger;
import util.Preconditions;

public class HistoryEntry extends Persistable {


    private static final String TAG = HistoryEntry.class.getSimpleName();
    // A lock file older than this no longer counts as a valid lock.
    private static Long MAX_LOCK_AGE_IN_MS_UNTIL_INVALID = 5 * 60 * 1000L;

    /**
     * Returned by both getSerialVersionUID methods, so it is the version reported for stored
     * entries.
     */
    private static final long serialVersionUID = 13L;
    /**
     * Set at most once through setResultAndPersist; null means no result yet.
     */
    private ClassificationResult2 result = null;
    private boolean bitmapHighQualityAvailable = false;
    private boolean bitmapCroppedAvailable = false;
    private InputImageOrVideo[] originalInputMedia;
    private InputImageOrVideo representingInputImageOrVideo;
    private ResultFeedback resultFeedback;
    /**
     * Timestamp of the entry this one was copied from; non-null marks the entry as a rerun.
     */
    private Long timestampOfTemplateHistoryEntry;
    /**
     * Count of classifiable bitmap files and also the index the next added image is saved under.
     */
    private int nClassifiableImages;
    private boolean _public;
    /**
     * Nullable so that null and false both read as not uploaded in wasUploaded() and
     * markAsUploaded().
     */
    private Boolean wasUploaded = null;

    /**
     * Transient, so after deserialization both caches are null and the getters reload them from
     * their files.
     */
    private transient Bitmap bitmapCropped = null;
    private transient Bitmap bitmapHighQuality = null;

    /**
     * A null media array leaves the representing input null; an empty array fails on index 0. The
     * entry is persisted before any bitmap exists.
     */
    public HistoryEntry(InputImageOrVideo[] originalInputMedia) {
        super();
        this.originalInputMedia = originalInputMedia;
        this.representingInputImageOrVideo = originalInputMedia == null ? null : originalInputMedia[0];
        this.resultFeedback = null;
        this.timestampOfTemplateHistoryEntry = null;
        this.nClassifiableImages = 0;
        this._public = false;
        this.wasUploaded = false;

        persist();
    }

    /**
     * True only when the entry has a timestamp, both the cropped and high quality bitmaps are
     * flagged available and exist on disk, and at least one classifiable image exists at index 0.
     * Copying and rerun cleanup depend on this check.
     */
    public boolean hasMinimumDataToStayAlive() {
        return  getTimestamp() > 0 &&
                bitmapHighQualityAvailable &&
                bitmapHighQualityExists() &&
                bitmapCroppedAvailable &&
                bitmapCroppedExists() &&
                nClassifiableImages > 0 &&
                bitmapClassifiableExists(0);
    }

    private String lockPath() {
        return getRootDir() + File.separator + "lock";
    }

    /**
     * The lock counts only while the file's last modification is younger than the timeout; an
     * older file is treated as stale and the entry as unlocked.
     */
    public boolean isLocked() {
        File lockFile = new File(lockPath());
        if (lockFile.exists()) {
            long lastChangedInMs = System.currentTimeMillis() - lockFile.lastModified();
            return (lastChangedInMs < MAX_LOCK_AGE_IN_MS_UNTIL_INVALID);
        } else {
            return false;
        }
    }

    /**
     * The file is created empty once, then its modification time is refreshed on every call, so
     * calling this again renews the lock. deleteOnExit removes the file when the virtual machine
     * exits normally.
     */
    public void lockThisEntry() throws IOException {
        File lockFile = new File(lockPath());
        lockFile.deleteOnExit();

        if (!lockFile.exists()) {
            FileOutputStream fileStream = new FileOutputStream(lockFile);
            fileStream.close();
        }
        lockFile.setLastModified(System.currentTimeMillis());
    }

    /**
     * Removes the lock file if present; isLocked then returns false right away instead of waiting
     * for the timeout.
     */
    public void unlockThisEntry() {
        File lockFile = new File(lockPath());
        if (lockFile.exists()) {
            lockFile.delete();
        }
    }

    public int getNClassifiableImages() {
        return nClassifiableImages;
    }

    public Long getTimestampOfTemplateHistoryEntry() {
        return timestampOfTemplateHistoryEntry;
    }

    public InputImageOrVideo[] getOriginalInputMedia() {
        return originalInputMedia;
    }

    /**
     * Return the InputImageOrVideo that represents this entry, by default the first of the
     * original input media.
     */
    public InputImageOrVideo getRepresentingInputImageOrVideo() {
        return representingInputImageOrVideo;
    }

    public static long getSerialVersionUIDStatic() {
        return serialVersionUID;
    }

    @Override
    public long getSerialVersionUID() {
        return serialVersionUID;
    }

    public ClassificationResult2 getResult() {
        return result;
    }

    public boolean hasResult() {
        return getResult() != null;
    }

    /**
     * The result is write-once: a null argument fails the precondition and a second call throws
     * even with a different result.
     */
    public void setResultAndPersist(ClassificationResult2 dogResult) {
        Preconditions.checkNotNull(dogResult, "setResultAndPersist() must not be used to set a " +
                "null result. Use resetResultAndPersist() instead.");

        if (result != null) {
            throw new IllegalArgumentException("Setting the result of an history entry is " +
                    "allowed only once.");
        }

        Logger.info(TAG, "Saving the result (null: " + (dogResult == null) + ") in " +
                "history entry (" + getTimestamp() + ")");
        this.result = dogResult;
        persist();
    }


    public boolean isPublic() {
        return _public;
    }


    public void setPublic(boolean p) {
        _public = p;
    }

    /**
     * An entry is a rerun exactly when it was built from a template entry by the copy constructor.
     */
    public boolean isRerun() {
        return timestampOfTemplateHistoryEntry != null;
    }


    public boolean bitmapHighQualityExists() {
        return new File(getBitmapHighQualityPath()).exists();
    }

    public boolean bitmapChartExists() {
        return new File(getBitmapChartPath()).exists();
    }

    public boolean bitmapCroppedExists() {
        return new File(getBitmapCroppedPath()).exists();
    }

    public boolean isBitmapHighQualityAvailable() {
        return bitmapHighQualityAvailable;
    }

    /**
     * Does nothing but log when the entry is deleted. The once-only check looks at the file on
     * disk, not at a field, and the chart sets no flag and does not persist.
     */
    public void setBitmapChart(Bitmap bitmapChart) {
        if (!isDeleted()) {
            Preconditions.checkNotNull(bitmapChart, "The given bitmapChart must not be null.");
            // Prevent setting the bitmap again
            if (bitmapChartExists()) {
                throw new IllegalArgumentException("Setting the bitmapChart of an history entry " +
                        "is allowed only once.");
            }

            // The bitmap returned by BitmapUtils.copyForStorage is what gets saved.
            Bitmap copiedBitmap = BitmapUtils.copyForStorage(bitmapChart);

            String bitmapChartPath = getBitmapChartPath();
            BitmapFiles.save(copiedBitmap, bitmapChartPath);
        } else {
            Logger.warn(TAG, "Skipping history entry chart bitmap storing, because this entry is already deleted.");
        }
    }

    /**
     * Every bitmap file lives in the root directory and uses the extension from
     * NetworkConstants.getFileExtension().
     */
    public String getBitmapChartPath() {
        return getRootDir() +File.separator + "bitmap_chart." + NetworkConstants.getFileExtension();
    }

    public String getBitmapHighQualityPath() {
        return getRootDir() +File.separator + "bitmap_full_size." + NetworkConstants.getFileExtension();
    }

    /**
     * Returns null rather than throwing when no chart file exists; the chart is not cached.
     */
    public Bitmap getBitmapChart() throws BitmapLoadingFailed {
        if (bitmapChartExists()) {
            return BitmapFiles.load(getBitmapChartPath());
        } else {
            return null;
        }
    }

    /**
     * The once-only check uses the in-memory cache, which is null after loading from storage,
     * after releaseAllBitmapResources, and in a fresh instance. Calling getBitmapHighQuality first
     * fills the cache, so a later set throws. The stored copy becomes the cache and the
     * availability flag is persisted.
     */
    public void setBitmapHighQuality(Bitmap highQualityBitmap) {
        if (!isDeleted()) {
            // Prevent setting the bitmap again
            if (bitmapHighQuality != null) {
                throw new IllegalArgumentException("Setting the bitmapHighQuality of an history " +
                        "entry is allowed only once.");
            }

            Bitmap copiedBitmap = BitmapUtils.copyForStorage(highQualityBitmap);

            String bitmapHighQualityPath = getBitmapHighQualityPath();
            BitmapFiles.save(copiedBitmap, bitmapHighQualityPath);
            this.bitmapHighQuality = copiedBitmap;
            this.bitmapHighQualityAvailable = true;
            persist();
        } else {
            Logger.warn(TAG, "Skipping history entry hq bitmap storing, because this entry is already deleted.");
        }
    }

    /**
     * Loads the file lazily and caches it. A recycled cache means a caller recycled the returned
     * bitmap, because releaseAllBitmapResources clears the field after recycling.
     */
    public Bitmap getBitmapHighQuality() throws BitmapLoadingFailed {
        if (bitmapHighQuality == null) {
            bitmapHighQuality = BitmapFiles.load(getBitmapHighQualityPath());
        } else {
            if (bitmapHighQuality.isRecycled()) {
                throw new IllegalArgumentException("Trying to get the hq bitmap after it was already recycled!");
            }
        }
        return bitmapHighQuality;
    }

    public boolean isBitmapCroppedAvailable() {
        return bitmapCroppedAvailable;
    }


    /**
     * Same once-only and caching rules as setBitmapHighQuality.
     */
    public void setBitmapCropped(Bitmap croppedBitmap) {
        if (!isDeleted()) {
            // Prevent setting the bitmap again
            if (this.bitmapCropped != null) {
                throw new IllegalArgumentException("Setting the bitmapCropped of an history " +
                        "entry is allowed only once.");
            }

            Bitmap copiedCroppedBitmap = BitmapUtils.copyForStorage(croppedBitmap);

            String bitmapCroppedPath = getBitmapCroppedPath();
            BitmapFiles.save(copiedCroppedBitmap, bitmapCroppedPath);
            this.bitmapCropped = copiedCroppedBitmap;
            this.bitmapCroppedAvailable = true;
            persist();

            // The entry can be deleted during persist(), so this logs whether the saved file and
            // directory still exist.
            if (isDeleted()) {
                Logger.info(TAG, "croppedImageExistence:" + new File(getBitmapCroppedPath()).exists());
                Logger.info(TAG, "rootDirExistence:" + new File(getRootDir()).exists());
            }
        } else {
            Logger.warn(TAG, "Skipping history entry cropped bitmap storing, because this entry is already deleted.");
        }
    }

    public String getBitmapCroppedPath() {
        return getRootDir() + File.separator + "bitmap_input." + NetworkConstants.getFileExtension();
    }

    public Bitmap getBitmapCropped() throws BitmapLoadingFailed {
        if (bitmapCropped == null) {
            bitmapCropped = BitmapFiles.load(getBitmapCroppedPath());
        } else {
            if (bitmapCropped.isRecycled()) {
                throw new IllegalArgumentException("Trying to get the cropped bitmap after it was already recycled!");
            }
        }
        return bitmapCropped;
    }


    /**
     * Recycles and clears both caches; later getters reload from the files, which stay on disk.
     */
    public void releaseAllBitmapResources() {
        if (bitmapHighQuality != null) {
            bitmapHighQuality.recycle();
            bitmapHighQuality = null;
        }
        if (bitmapCropped != null) {
            bitmapCropped.recycle();
            bitmapCropped = null;
        }
    }

    public String getBitmapClassifiablePath(int nrClassifiableImage) {
        return getRootDir() + File.separator + "bitmap_classifiable_" + nrClassifiableImage + "." + NetworkConstants.getFileExtension();
    }

    /**
     * The image is saved under the current count before the count is incremented, so files are
     * numbered 0, 1, 2 in the order they are added.
     */
    public void addBitmapClassifiable(Bitmap bitmapClassifiable)  {
        if (!isDeleted()) {
            Preconditions.checkNotNull(bitmapClassifiable, "The given classifiable bitmap must not be null");

            // Scale the image to 299 x 299 before storing it.
            Bitmap scaleBitmap = BitmapUtils.scale(bitmapClassifiable, 299, 299);

            String bitmapClassifiablePath = getBitmapClassifiablePath(nClassifiableImages);
            BitmapFiles.save(scaleBitmap, bitmapClassifiablePath);
            this.nClassifiableImages++;
            persist();

            // Logs whether the file and directory survived when persist() left the entry deleted.
            if (isDeleted()) {
                Logger.info(TAG, "classifiableImageExistence:" + new File(bitmapClassifiablePath).exists());
                Logger.info(TAG, "rootDirExistence:" + new File(getRootDir()).exists());
            }
        } else {
            Logger.warn(TAG, "Skipping history entry classifiable bitmap storing, because this entry is already deleted.");
        }
    }

    public boolean bitmapClassifiableExists(int nrClassifiableImage) {
        return new File(getBitmapClassifiablePath(nrClassifiableImage)).exists();
    }


    /**
     * @param nrClassifiableImage a number between 0 and {@link #getNClassifiableImages()} (-1)
     * @return the bitmap at the given index
     * @throws BitmapLoadingFailed if the bitmap could not be loaded
     */
    public Bitmap getClassifiableImage(int nrClassifiableImage) throws BitmapLoadingFailed {
        // Valid indexes are 0 to count minus 1; with two images, index 2 throws.
        if (nrClassifiableImage < 0) {
            throw new IllegalArgumentException("The specified classifiableImage index must be a positive number");
        } else if (nrClassifiableImage >= this.nClassifiableImages) {
            throw new IllegalArgumentException("The specified classifiableImage must be smaller than the maximum number of available classifiableImages: " +
                    this.nClassifiableImages + ", got: " + nrClassifiableImage);
        }
        return BitmapFiles.load(getBitmapClassifiablePath(nrClassifiableImage));
    }

    /**
     * Loads every classifiable image into memory at once, in index order; any failed load aborts
     * the whole list.
     */
    public ArrayList<Bitmap> getClassifiableImages() throws BitmapLoadingFailed {
        ArrayList<Bitmap> classifiableImages = new ArrayList<>();
        for (int classifiableIndex = 0; classifiableIndex < this.nClassifiableImages; classifiableIndex++) {
            classifiableImages.add(getClassifiableImage(classifiableIndex));
        }
        return classifiableImages;
    }

    /**
     * Return public Uris for the classifiable images of this entry, using the HQ bitmap in place
     * of the first classifiable image.
     */
    public ArrayList<Uri> getPublicUrisForHQClassifiableImages(Context context) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        File imageFile;
        for (int i = 0; i < nClassifiableImages; i++) {
            imageFile = i == 0 ?
                    new File(getBitmapHighQualityPath())
                    : new File(getBitmapClassifiablePath(i));
            imageUris.add(FileProvider.getUriForFile(
                    context,
                    MainApp.getAppPackageName() + ".fileprovider",
                    imageFile));
        }
        return imageUris;
    }

    public ResultFeedback getResultFeedback() {
        return resultFeedback;
    }

    /**
     * Passing null clears the feedback, which makes userGaveFeedback() return false.
     */
    public void setResultFeedback(ResultFeedback resultFeedback) {
        this.resultFeedback = resultFeedback;
        persist();
    }

    public boolean userGaveFeedback() {
        return resultFeedback != null;
    }

    /**
     * Mark this history entry as uploaded. If this entry has already been marked
     * so, no changes will be performed and the method returns false.
     *
     * @return true if the state was changed, otherwise false.
     */
    public boolean markAsUploaded() {
        // Only the in-memory field changes; the new state reaches storage on a later persist().
        if (wasUploaded != null && wasUploaded)
            return false;

        wasUploaded = true;
        return true;
    }

    /**
     * Check if this entry has been uploaded at one point in time.
     *
     * @return true if this entry is marked as uploaded.
     */
    public boolean wasUploaded() {
        return wasUploaded == null ? false : wasUploaded;
    }

    @Override
    protected PersistableManager fetchSpecificPersistableManager() {
        return HistoryEntryManager.getInstance();
    }

    /**
     * Synchronized so concurrent setters do not interleave the store and the template cleanup.
     */
    @Override
    public synchronized void persist() {
        // This entry is stored first, so the template is deleted only after the rerun's own state
        // is saved.
        super.persist();

        // During the copy constructor the first persists fail hasMinimumDataToStayAlive; the
        // template can first be removed when the cropped bitmap, the last one, is set.
        if (isRerun() && !isDeleted() && hasMinimumDataToStayAlive()) {
            // If this is a rerun, remove the old entry which has been used as a template
            // if it got no result at all.
            HistoryEntry oldEntry = HistoryEntryManager.getInstance().getByTimestamp(timestampOfTemplateHistoryEntry);
            // A template that already has a result is kept, so only an unfinished run is replaced
            // by its rerun.
            if (oldEntry != null && !oldEntry.isDeleted() && !oldEntry.hasResult()) {
                Logger.warn(TAG, "Deleting old history entry which has been used as a template for this new rerun-historyEntry, because the old one hasn't have a result.");
                oldEntry.delete();
            }
        }
    }

    /**
     * Create an entry with the given field values and timestamp, lock it and store the given
     * cropped and high quality bitmaps.
     */
    public HistoryEntry(Bitmap bitmapCropped,
                         Bitmap bitmapHighQuality,
                         ClassificationResult2 result,
                         boolean bitmapHighQualityAvailable,
                         boolean bitmapCroppedAvailable,
                         InputImageOrVideo[] originalInputMedia,
                         InputImageOrVideo representingInputImageOrVideo,
                         ResultFeedback resultFeedback,
                         Long timestampOfTemplateHistoryEntry,
                         boolean _public_,
                         Long timestamp) {
        super(timestamp);

        this.result = result;
        this.bitmapHighQualityAvailable = bitmapHighQualityAvailable;
        this.bitmapCroppedAvailable = bitmapCroppedAvailable;
        this.originalInputMedia = originalInputMedia;
        this.representingInputImageOrVideo = representingInputImageOrVideo;
        this.resultFeedback = resultFeedback;
        this.timestampOfTemplateHistoryEntry = timestampOfTemplateHistoryEntry;
        this.nClassifiableImages = 0;
        this._public = _public_;

        // A locking failure is only logged, and construction goes on with the bitmaps.
        try {
            lockThisEntry();
        } catch (IOException e) {
            Logger.error(TAG, "Unable to lock this history entry " + getTimestamp() + ": " + e);
        }

        // Each setter saves its file and persists the entry, so it is stored with both bitmaps
        // before the constructor returns.
        setBitmapCropped(bitmapCropped);
        setBitmapHighQuality(bitmapHighQuality);

        // Clears the caches so the new entry holds no bitmaps in memory; the getters reload them
        // from the files.
        this.bitmapCropped = null;
        this.bitmapHighQuality = null;
    }

    /**
     * Create a history entry instance using the given one as the template for the classifiable,
     * high quality and cropped bitmaps (but not for the result or the chart).
     */
    public HistoryEntry(HistoryEntry templateHistoryEntry) throws BitmapLoadingFailed {
        this(templateHistoryEntry.getOriginalInputMedia());
        if (!templateHistoryEntry.hasMinimumDataToStayAlive()) {
            throw new IllegalArgumentException("Can not duplicate history entry, because the old " +
                    "one does not have the minimum required data to stay alive.");
        }
        // Copied directly rather than through setPublic; it reaches storage with the next
        // persist() in this constructor.
        this._public = templateHistoryEntry._public;

        Logger.info(TAG, "Copying history entry: from " + templateHistoryEntry.getTimestamp() + " to " + getTimestamp());

        // Set before the bitmaps are copied, so each persist() below already treats this entry as
        // a rerun of the template.
        this.timestampOfTemplateHistoryEntry = templateHistoryEntry.getTimestamp();

        for (int i = 0; i < templateHistoryEntry.getNClassifiableImages(); i++) {
            this.addBitmapClassifiable(templateHistoryEntry.getClassifiableImage(i));
        }
        this.setBitmapHighQuality(templateHistoryEntry.getBitmapHighQuality());
        this.setBitmapCropped(templateHistoryEntry.getBitmapCropped());

        // A copied entry always starts as not uploaded.
        this.wasUploaded = false;
    }
}
