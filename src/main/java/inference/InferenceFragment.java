/*
 * Runs one classification for the inference screen. It takes or duplicates a history entry, waits
 * until the entry's images are saved, starts the classification service, and then gives the
 * result, or a cancellation, to the attached activity. Progress arrives as broadcasts, handled by
 * two inner receivers. These reload the shared historyEntry field and then call
 * startClassification, sendInferenceResult or cancel. The lock object is shared by the send and
 * cancel paths, so no result goes out after a cancel, and a cancel does nothing once the result
 * has been sent. Lifecycle callbacks track whether the activity is created and whether the
 * fragment is paused; a result or cancel that arrives while paused waits until onResume.
 */
package inference;

import classification.ClassificationAttempts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.widget.Toast;

import ads.AdContainer;
import ads.AdManager;
import broadcast.BroadcastRegistry;
import input.InputImageOrVideo;
import input.InputSource;
import prefs.AppPreferences;

import com.quarinex.scanner.MainApp;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.InferenceActivity;
import com.quarinex.scanner.exceptions.NoValidHistoryEntryIntentException;
import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailed;
import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailedBrokenModelFiles;
import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailedUnknownReason;
import com.quarinex.scanner.gui.NoteDialogs;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryRepository;
import com.quarinex.scanner.services.ClassificationService;
import com.quarinex.scanner.services.DownloadService;
import com.quarinex.scanner.services.ImageSaverService;
import com.quarinex.scanner.shopping.PurchaseManager;
import com.quarinex.scanner.utils.AppLog;
import com.quarinex.scanner.utils.MemoryController;
import util.Preconditions;

import java.util.LinkedList;
import java.util.List;

/**
 * A headless fragment providing a background thread to run the
 * {@link com.quarinex.scanner.services.ClassificationService}
 */
public class InferenceFragment extends BaseFragment {

    private static final String LOG_TAG = "InferenceFragment";

    /**
     * Saves startTime so that onCreate can restore it from the saved state. The minimum waiting
     * time in getRemainingDelay then keeps counting from the first start instead of starting over.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.verbose(LOG_TAG, "saving fragment state");
        outState.putLong("STATE_START_TIME", startTime);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true only if every element is non-null and came from the gallery; a null element
     * counts as not from the gallery. An empty array would yield true, but showGalleryInfoNote
     * calls this only for more than one element.
     */
    private static boolean isAllGalleryMedia(InputImageOrVideo[] mediaArr) {
        for (InputImageOrVideo m : mediaArr) {
            if (m == null || m.getSource() != InputSource.GALLERY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Call this when the background task has completed to serve the result object to the activity
     */
    private void sendInferenceResult() {
        // hasPendingResult needs the fragment in the foreground, an entry with a result, and ready
        // images; activityCreated also needs onActivityCreated to have run. If either check fails,
        // nothing is scheduled here. The method is reached again from onActivityCreated, from
        // onResume, or from the finished-classification broadcast.
        if (hasPendingResult() && activityCreated) {
            AppLog.info(LOG_TAG, "sending inference result for real");
            // Receivers are dropped before the result goes out, so later broadcasts for this run
            // no longer reach the cancel or restart paths. Clearing hintHandler stops the
            // slow-device hint from appearing over the result.
            unregisterReceivers();
            hintHandler.removeCallbacksAndMessages(null);

            // special case: the result is "nothing"
            if (getHistoryEntry().getResult().isNothing()) {
                AppLog.info(LOG_TAG, "result: nothing");
                // A nothing result skips the waiting time and the celebration delay. The
                // resultSent check under the lock makes a repeated call, or a call after a cancel,
                // return without sending again.
                synchronized (lock) {
                    if (resultSent)
                        return;
                    resultSent = true;
                    activity.sendResult();
                }
            } else {
                // Each pass through this branch calls unlockThisEntry, including the delayed
                // re-entries posted below.
                getHistoryEntry().unlockThisEntry();
                // wait until the minimum waiting time has passed
                final long millisInFuture = getRemainingDelay();
                if (millisInFuture <= 0) {

                    // On each re-entry after the delay, prepareResultScreen is called again. Only
                    // a return of zero or less lets the result through to showResultScreen; any
                    // positive value posts another round.
                    final long delay = activity.prepareResultScreen(); //prepare result screen. If returned delay > 0, we need some more time for other stuff, e.g. celebrations
                    if(delay > 0L) {
                        AppLog.info(LOG_TAG, "Celebrating the result for "+delay+"ms, before sending it.");
                        // The runnable re-enters the whole method, so every readiness check is
                        // repeated after the delay. cancelWithError clears resultHandler, which
                        // drops this pending call.
                        resultHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendInferenceResult();
                            }
                        }, delay);
                        return;
                    }
                    AppLog.info(LOG_TAG, "result != \"nothing\" is available: " + getHistoryEntry().getResult().getBestGuess().getBreed().getName());
                    // showResultScreen checks cancelled again under the lock, because a cancel can
                    // run between the checks above and this call.
                    showResultScreen();
                } else {
                    AppLog.info(LOG_TAG, "begin waiting " + millisInFuture + "ms, before restarting result sending.");

                    // try again once the remaining delay has passed
                    resultHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.info(LOG_TAG, "finished waiting " + millisInFuture + "ms, before restarting result sending.");

                            sendInferenceResult();
                        }
                    }, millisInFuture);
                }


            }
        } else {
            AppLog.info(LOG_TAG, "not yet ready to send the inference result");
        }
    }

    /**
     * @return Returns the remaining delay in milliseconds before the result may be shown. If the delay is <= 0ms then the result can be shown.
     */
    private long getRemainingDelay() {
        // Non-premium users wait at least 13000 ms after startTime before the result is shown.
        // Premium users have no minimum.
        long minRequiredDelay = PurchaseManager.getInstance().isPremiumUser() ? 0 : 13000;
        return minRequiredDelay - (System.currentTimeMillis() - startTime);
    }

    /**
     * {@code true} if the classification result can be send to the activity, {@code false} otherwise
     */
    private boolean hasPendingResult() {
        // The historyEntry field is tested before getHistoryEntry is called, because
        // getHistoryEntry throws while the field is null, as in a rerun whose duplicate does not
        // exist yet.
        return !inBackground && historyEntry != null
                && getHistoryEntry().getResult() != null
                && imagesReady;
    }

    /**
     * Sends the result under the lock unless a cancel has already run. Setting resultSent turns
     * any later cancelWithError into a no-op.
     */
    private void showResultScreen() {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            resultSent = true;
            activity.sendResult();
        }
    }

    /**
     * Called if the inference can finally start after the images were saved by the {@link com.quarinex.scanner.services.ImageSaverService}
     * and the broadcast signals were received.
     */
    private void onImagesReady() {
        AppLog.info(LOG_TAG, "images are ready, trying to classify");

        // Reached from onCreate when both bitmaps already exist, from the local receiver on the
        // images-saved signal, and from the rerun task after duplication.
        startClassification();
    }

    /**
     * Synchronized on the fragment instance. The recursive call below re-enters the same monitor,
     * which Java permits. There are three outcomes: the request starts, a retry is left for
     * onResume, or the mode switches once to main-process classification.
     */
    private synchronized void startClassification() {
        if (imagesReady) {
            AppLog.info(LOG_TAG, "Preparing classification request.");
            // classify returns false when the service could not be started. A true result clears
            // any retry that onResume still had pending.
            if (ClassificationService.classify(getHistoryEntry())) {
                retryOnResume = false;
            } else if (inBackground) {
                AppLog.warn(LOG_TAG, "Could not start the classification service while the app is in the background. Will retry on resume.");
                retryOnResume = true;
            } else {
                // If classification already runs in the main process, no fallback is left, so the
                // run ends with a generic error that carries the process info.
                if(AppPreferences.getInstance().isMainProcessClassification()){
                    //Seems we cannot even start ClassificationService anymore, not even in the main process.
                    AppLog.error(LOG_TAG, "Could not start the classification service even in the main process. Redirecting to the error screen.");
                    cancelWithError(CancelReason.GENERIC_ERROR, new ClassificationFailedUnknownReason(
                            "Could not start the classification service (process is bad).", AppPreferences.getInstance().getProcessInfo()));
                } else {
                    AppLog.warn(LOG_TAG, "Separate classification process unavailable - permanently switching to main-process classification and retrying.");
                    // The flag is set on the shared AppPreferences instance, so later checks see
                    // main-process mode too. If the recursive start fails again in the foreground,
                    // it takes the error branch above.
                    AppPreferences.getInstance().setMainProcessClassification(true);
                    startClassification();
                    //setMainProcessClassification(true) must make isMainProcessClassification() return true,
                    //else this recursion would not end.
                }
            }
        } else {
            AppLog.warn(LOG_TAG, "not ready to classify yet, because at least one required image is not yet ready");
        }
    }


    /**
     * Indicates an InferenceFragment that is about to be canceled.
     */
    public enum CancelReason {
        /**
         * The user explicitly cancelled the classification via a button etc.
         */
        USER,

        /**
         * Some error happened while populating images
         * (probably the {@link com.quarinex.scanner.services.ImageSaverService} crashed)
         */
        IMG_ERROR,

        /**
         * Not enough RAM left.
         */
        OOM,

        /**
         * Not a user cancel initiated by a cancel button or detected images errors.
         * Some other error occurred.
         */
        GENERIC_ERROR
    }

    /**
     * Cancel the current inference task. The behaviour depends on the current
     * state of the fragment and the reason for cancellation.
     *
     * @param reason an instance of {@link CancelReason}
     */
    public void cancel(CancelReason reason) {
        // Passes no exception object. A GENERIC_ERROR cancel goes through cancelWithError
        // directly, as startClassification and the global receiver do, because that reason expects
        // an exception.
        cancelWithError(reason, null);
    }

    /**
     * Cancel the current inference task and show a message depending on the reason provided.
     *
     * @see #cancel(CancelReason)
     */
    public void cancelWithError(CancelReason reason, final ClassificationFailed classificationException) {
        // Everything that decides whether to cancel runs under lock, the same monitor the
        // result-sending paths use. So a cancel and a sent result exclude each other.
        synchronized (lock) {
            // While paused, the call is stored and replayed by onResume. Each call overwrites
            // pendingCancel, so only the latest deferred cancel is kept.
            if (inBackground) {
                AppLog.warn(LOG_TAG, "Delaying the cancelling, because the fragment is paused.");
                pendingCancel = new Runnable() {
                    @Override
                    public void run() {
                        cancelWithError(reason, classificationException);
                    }
                };
            } else if (!resultSent) { // once the result has been sent, it can not be cancelled anymore.
                // Setting resultSent as well as cancelled makes a second cancel, and the nothing
                // branch of sendInferenceResult, return early.
                cancelled = true;
                resultSent = true;
                // The teardown steps share one try block. If one step fails, for example the task
                // count check, it is logged and the remaining teardown is skipped. The history
                // entry handling and the activity handling below still run.
                try {
                    AppLog.setCustomKey("CANCELLED_LAST_RUN", true);
                    AppLog.info(LOG_TAG, "Cancelling current inference task");
                    // Exactly one task is expected: the rerun task that onCreate always adds, even
                    // for runs that are not reruns, where it never executes.
                    if (asyncTasks.size() != 1) {
                        throw new RuntimeException("Found an invalid number of asynchronous tasks (" + asyncTasks.size() + " instead of 1).");
                    }

                    if (reason == CancelReason.GENERIC_ERROR) {
                        Preconditions.checkNotNull(classificationException, "You must not cancel the inference with an generic error without specifying an additional exception object.");
                    }

                    AppLog.verbose(LOG_TAG, "Cancelling current inference task: unregister background receivers");
                    unregisterReceivers();

                    AppLog.verbose(LOG_TAG, "Cancelling current inference task: stop background services");
                    // Stops the image saver in case it is still writing images for this entry.
                    activity.stopService(new Intent(activity, ImageSaverService.class));
                    ClassificationService.cancelClassification();

                    AppLog.verbose(LOG_TAG, "Cancelling current inference task: stop " + asyncTasks.size() + " async tasks");

                    // cancel(true) interrupts a running rerun task. Its background step then sees
                    // isCancelled and deletes the duplicate it has just made.
                    for (AsyncTask t : asyncTasks) {
                        t.cancel(true);
                    }

                    AppLog.verbose(LOG_TAG, "Cancelling current inference task: remove delayed callbacks");
                    // Clearing resultHandler drops pending result retries, celebration re-entries,
                    // and cancel runnables still queued from onCreate or the rerun task.
                    resultHandler.removeCallbacksAndMessages(null);
                    hintHandler.removeCallbacksAndMessages(null);
                } catch (Exception ex) {
                    AppLog.warn(LOG_TAG, "Error while cancelling inference: " + ex);
                }

                // handling the HistoryEntry to undo partial changes
                if (historyEntry != null) { // the entry exists either because its a rerun, or because it was just created based on the current image.
                    // An entry with enough data is kept so the run can be finished later;
                    // otherwise it is deleted to undo the partial record.
                    if (historyEntry.hasMinimumDataToStayAlive()) {
                        AppLog.info(LOG_TAG, "History entry has enough data to be kept, so we can try again to finalize this entry another time.");
                    } else {
                        AppLog.warn(LOG_TAG, "History entry does not have enough information to be kept alive for another try.");
                        historyEntry.delete();
                    }
                } else {
                    // With rerun set, a null entry means duplication had not finished. Without
                    // rerun, it means fromArguments failed in onCreate.
                    if (rerun) {
                        // The rerun has been cancelled before the RerunPreparationTask created the duplicated history entry.
                        AppLog.warn(LOG_TAG, "Cancelling a rerun before the associated history entry could be duplicated. In rare situations the duplicate may still get finalized without being deleted.");
                    } else {
                        AppLog.warn(LOG_TAG, "Cancelling a non-rerun inference that never obtained its history entry (it could not be loaded from disk).");
                    }
                }

                // Only an image problem gets a toast here. The other reasons get the error screen,
                // the out-of-memory dialog, or a plain finish.
                if (reason == CancelReason.IMG_ERROR) {
                    Toast.makeText(MainApp.getAppContext(), R.string.infView_invalid_input, Toast.LENGTH_LONG).show();
                }

                // GENERIC_ERROR opens the error screen, and first starts a new model download if
                // the model files are broken. USER and IMG_ERROR just finish the activity. OOM
                // leaves the activity open for showOutOfMemoryError below.
                if (reason == CancelReason.GENERIC_ERROR) {
                    if (classificationException instanceof ClassificationFailedBrokenModelFiles) {
                        AppLog.error(LOG_TAG, "Model files seem to be broken. Cancelling inference and trying to re-download the offline files.");
                        Toast.makeText(MainApp.getAppContext(), R.string.infView_model_files_broken_error, Toast.LENGTH_LONG).show();
                        DownloadService.redownloadModelFiles();
                    }

                    activity.showErrorActivity(classificationException); //show error dialog.
                } else if (reason != CancelReason.OOM) {
                    // do not finish here on OOM, the OOM handling below takes care of the activity.
                    activity.finish();
                }
            }
        }

        // Runs outside the lock. It happens even when the result was already sent, or when the
        // cancel was stored because the fragment is paused.
        if (reason == CancelReason.OOM) {
            activity.showOutOfMemoryError();
        }
    }


    /**
     * Throws instead of returning null. The message tells a rerun still waiting for its duplicate
     * apart from a normal run whose entry failed to load. Callers that can meet either state test
     * the historyEntry field first.
     */
    public HistoryEntry getHistoryEntry() {
        if (historyEntry == null) {
            if (rerun) {
                throw new IllegalStateException("Can't access the history entry, because we're trying to rerun an old one, but haven't created the new one yet.");
            } else {
                throw new IllegalStateException("The InferenceFragment does not have a current history entry, although this is not about a rerun.");
            }
        }
        return historyEntry;
    }

    public boolean isRerun() {
        return rerun;
    }

    /**
     * Reading under lock lets the rerun task's pool thread see a cancelled flag set on the main
     * thread.
     */
    public boolean isCancelledFlag() {
        synchronized (lock) {
            return cancelled;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.verbose(LOG_TAG, "referenced activity has completed the onCreate method");
        // onAttach resets activityCreated to false, so this sends once for each attached activity.
        // A second call for the same activity does not send again.
        boolean activityStateWasAlreadyCreated = activityCreated;
        activityCreated = true;
        if (!activityStateWasAlreadyCreated) {
            sendInferenceResult();
        }
    }

    @Override
    public void onAttach(Context context) {
        AppLog.verbose(LOG_TAG, "fragment onAttach");
        super.onAttach(context);
        // The host must be an InferenceActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (InferenceActivity) context;
        activityCreated = false;
    }

    /**
     * Created in onCreate with the calling thread's looper. It carries result retries, celebration
     * delays, and cancels posted from onCreate or the rerun task.
     */
    private Handler resultHandler;

    /**
     * The actual start time of the whole task, kept across configuration changes.
     */
    private long startTime;
    /**
     * Carries only the slow-device hint. It is cleared when the result is sent and when the run is
     * cancelled.
     */
    private Handler hintHandler;

    /**
     * Set when onCreate finds both bitmaps, when the images-saved signal arrives, or when a rerun
     * duplicate is ready. startClassification does nothing while it is false.
     */
    private boolean imagesReady;
    /**
     * Id of the last images-saved broadcast handled, used to drop a second delivery of the same
     * signal.
     */
    private String lastIntentId;
    /**
     * A cancel stored while the fragment was paused; onResume posts it and clears this field.
     */
    private Runnable pendingCancel;

    /**
     * Holds the tasks that cancelWithError stops; it always holds the single rerun task.
     */
    private List<AsyncTask> asyncTasks;

    /**
     * Guards the cancelled and result flags, so that the result is sent to the activity or the
     * inference is cancelled only once.
     */
    private final Object lock = new Object();
    /**
     * Guards lastIntentId and the check and set of imagesReady in the images-saved branch of the
     * local receiver.
     */
    private final Object imagesLock = new Object();


    /**
     * A null receiver field means that receiver is not registered; registerReceivers and
     * unregisterReceivers rely on this.
     */
    private LocalBroadcastReceiver localReceiver = null;
    private GlobalBroadcastReceiver globalReceiver = null;

    /**
     * True after onActivityCreated for the current activity; onAttach resets it.
     */
    private boolean activityCreated;

    /**
     * Set when the service could not be started while paused, so onResume tries again.
     */
    private boolean retryOnResume = false;

    /**
     * first constructed in the onCreate method, this is the task for duplicating the original history entry for the rerun
     */
    private RerunPreparationTask rerunTask;

    /**
     * whether an old history entry is classified again
     */
    private boolean rerun;

    /**
     * timestamp of the original entry, which is populated with images and rerun
     */
    private long originalTimestamp;

    /**
     * {@link HistoryEntry} for this entity/action. If null, it is not be available by disk read.
     */
    private HistoryEntry historyEntry;

    /**
     * Set in onAttach and cleared in onDetach. Among the shown callers, only the local receiver
     * checks it for null.
     */
    private InferenceActivity activity;

    private boolean cancelled = false;

    private boolean resultSent = false;

    /**
     * True between onPause and onResume. While set, hasPendingResult is false and cancels are
     * stored instead of run.
     */
    private boolean inBackground;

    /**
     * See {@link android.content.ServiceConnection}
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Keeps a Messenger to the bound service. serviceBound is already true from onStart when
        // bindService succeeded.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.info(LOG_TAG, "ClassificationService has been bound to the InferenceFragment.");
            serviceMessenger = new Messenger(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.error(LOG_TAG, "ClassificationService has been disconnected unexpectedly from the InferenceFragment. Probably its process was killed or crashed.");
            // The binding itself stays until onStop unbinds it.
            serviceMessenger = null;
        }
    };

    /**
     * See {@link android.content.ServiceConnection}
     */
    private Messenger serviceMessenger = null;

    /**
     * See {@link android.content.ServiceConnection}
     */
    private boolean serviceBound = false;
    
    /**
     * Handles the image saver's signals. Each one first reloads the entry and tells the activity
     * whether saving is complete. On success, images are marked ready and classification starts;
     * on failure, the run is cancelled with IMG_ERROR. The high-quality-image signal only reloads
     * and notifies the activity.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String id = intent.getStringExtra("com.quarinex.horsescanner.EXTRA_INTENT_ID");
            AppLog.info(LOG_TAG, "Receiving local broadcast signal " + intent.getAction() + " (id: " + id);

            // First refresh our background-modifiable instance
            {
                AppLog.info(LOG_TAG, "Refreshing the local history entry to get the latest images.");
                // The entry is replaced by the reloaded instance because the image saver changes
                // it elsewhere. A null or deleted result means the entry vanished, which ends the
                // run.
                final HistoryEntry localEntry = HistoryRepository.getInstance().reload(historyEntry, false, false);

                if (localEntry == null || localEntry.isDeleted()) {
                    AppLog.logException(new IllegalStateException("The history entry " + historyEntry.getTimestamp() + " disappeared while waiting for the image saver. Cancelling the inference."));
                    cancel(CancelReason.IMG_ERROR);
                    return;
                }

                historyEntry = localEntry;
            }

            // notify the activity, to update some UI elements (e.g. icon)
            if (activity != null)
                activity.onImagesSaved(intent.getAction().equals("com.quarinex.horsescanner.BROADCAST_IMAGES_SAVED_SUCCESSFULLY"));


            if (intent.getAction().equals("com.quarinex.horsescanner.BROADCAST_IMAGES_SAVED_SUCCESSFULLY")) {
                synchronized (imagesLock) {
                    // A repeated id is dropped. The id check and the imagesReady flip share
                    // imagesLock, so onImagesReady runs once while imagesReady stays true, even if
                    // several ids arrive.
                    if (!id.equals(lastIntentId)) {
                        AppLog.debug(LOG_TAG, "Receiving images are ready signal: " + id + " old: " + lastIntentId);
                        lastIntentId = id;
                        if (!imagesReady) {
                            imagesReady = true;
                            onImagesReady();
                        }
                    } else {
                        AppLog.warn(LOG_TAG, "Re-Receiving images are ready signal. Ignored.");
                    }
                }
                return;
            }

            // Clearing imagesReady keeps startClassification from running for this run before the
            // cancel takes effect.
            if (intent.getAction().equals("com.quarinex.horsescanner.BROADCAST_IMAGES_SAVING_FAILED")) {
                AppLog.error(LOG_TAG, "Receiving images error signal: " + id);
                imagesReady = false;
                cancel(CancelReason.IMG_ERROR);
            }
        }
    }

    /**
     * Handles the service's signals. A finished classification for the current entry leads to the
     * result. Out of memory, a generic failure, a missing entry in the service, and an automatic
     * service restart each lead to a cancel, an error, or a new start.
     */
    private class GlobalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String id = intent.getStringExtra("com.quarinex.horsescanner.EXTRA_INTENT_ID");

            AppLog.info(LOG_TAG, "Receiving global broadcast signal " + intent.getAction() + " (id: " + id);

            // The timestamp extra is -1 when absent. A rerun still without its duplicate ignores
            // the signal, a match leads to the result, and a mismatch is logged as an error.
            if (intent.getAction().equals("com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_FINISHED")) {
                long timestamp = intent.getLongExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", -1);
                if (historyEntry == null) {
                    AppLog.warn(LOG_TAG, "Ignoring finished classification of history entry " + timestamp + ", because the new history entry of this rerun hasn't been created yet.");
                } else if (timestamp == getHistoryEntry().getTimestamp()) {

                    // First refresh our background-modifiable instance
                    {
                        AppLog.info(LOG_TAG, "Refreshing the local history entry to get the classification results.");
                        // Reloading picks up the result that the service wrote to the stored
                        // entry; a vanished entry ends the run with IMG_ERROR.
                        final HistoryEntry localEntry = HistoryRepository.getInstance().reload(historyEntry, false, false);

                        if (localEntry == null || localEntry.isDeleted()) {
                            AppLog.logException(new IllegalStateException("The history entry " + historyEntry.getTimestamp() + " disappeared while waiting for the classification. Cancelling the inference."));
                            cancel(CancelReason.IMG_ERROR);
                            return;
                        }

                        historyEntry = localEntry;
                    }

                    // The reloaded entry must carry a result; without one, hasPendingResult would
                    // never become true.
                    if (getHistoryEntry().getResult() == null) {
                        throw new IllegalStateException("The current history entry (" + getHistoryEntry().getTimestamp() + ") does not provide a result, but it should.");
                    }
                    // Sync the finished entry right away.
                    MainApp.getApp().getDatabase().getHistoryEntrySyncer().copyLocalToRemoteTask(true, false, null);

                    // Still subject to the foreground, activity-created and minimum-delay checks
                    // in sendInferenceResult.
                    sendInferenceResult();
                } else {
                    RuntimeException ex = new RuntimeException("Received a signal for a classified history entry (" + timestamp + ") which doesn't match the current history entry (" + getHistoryEntry().getTimestamp() + ")");
                    AppLog.error(LOG_TAG, ex.getMessage());
                    AppLog.logException(ex);
                }
                return;
            }


            if (intent.getAction().equals("com.quarinex.horsescanner.BROADCAST_OUT_OF_MEMORY_ERROR")) {
                AppLog.error(LOG_TAG, "Showing OOM alert dialog to prepare app shut down.");
                // cancel with OOM ends the run under the lock and then shows the out-of-memory
                // dialog.
                cancel(CancelReason.OOM);
                return;
            }

            if (intent.getAction().equals("com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_FAILED_GENERIC")) {
                // The failure arrives as a serialized exception in the intent and is cast back to
                // ClassificationFailed before it is passed on.
                ClassificationFailed classificationException = (ClassificationFailed) intent.getSerializableExtra("com.quarinex.horsescanner.EXTRA_CLASSIFICATION_FAILED_EXCEPTION");
                AppLog.error(LOG_TAG, "Receiving generic error for failed classification: " + classificationException.getMessage());
                cancelWithError(CancelReason.GENERIC_ERROR, classificationException);
                return;
            }

            // Sent when the service was killed. If the entry still has no result, the restart is
            // counted, a toast explains it, and classification starts again. The exception is
            // reported only once ClassificationAttempts counts more than one restart.
            if (intent.getAction().equals("com.quarinex.horsescanner.ClassificationService.BROADCAST_AUTO_RESTART")) {
                if (historyEntry == null) {
                    AppLog.warn(LOG_TAG, "The ClassificationService has been killed, but the new history entry of this rerun hasn't even been created yet. Nothing to restart.");
                    ClassificationAttempts.countRestart();
                    return;
                }
                if (getHistoryEntry().getResult() == null) {
                    RuntimeException ex = new RuntimeException("The ClassificationService has been killed before it could send any results. Preparing another trial.");
                    AppLog.warn(LOG_TAG, ex.getMessage());
                    ClassificationAttempts.countRestart();

                    // only report repeated restarts
                    if (ClassificationAttempts.getInstance().getCount() > 1) {
                        AppLog.logException(ex);
                    }

                    Toast.makeText(MainApp.getAppContext(), R.string.infView_service_killed_info, Toast.LENGTH_LONG).show();

                    startClassification();
                    return;
                }

                AppLog.info(LOG_TAG, "The ClassificationService has been killed, but we're not waiting for any pending results. So everything is fine.");
                return;
            }

            if (intent.getAction().equals("com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_ERROR_HISTORY_ENTRY_MISSING")) {
                synchronized (lock) {
                    long timestamp = intent.getLongExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", -1);
                    // Once cancelled or sent, this failure is expected and ignored. For the
                    // current entry of a live run it is thrown; for any other entry it is logged.
                    if (cancelled || resultSent) {
                        AppLog.warn(LOG_TAG, "Ignoring failed deserialization of the current history entry " + timestamp + ", because we're leaving.");
                    } else if (historyEntry == null) {
                        AppLog.warn(LOG_TAG, "Ignoring failed deserialization of history entry " + timestamp + ", because the new history entry of this rerun hasn't been created yet.");
                    } else if (timestamp == getHistoryEntry().getTimestamp()) {
                        throw new RuntimeException("The current history entry " + timestamp + " could not be processed by the ClassificationService, although we didn't cancelled it.");
                    } else {
                        final String exceptionText = "Ignoring failed deserialization of history entry " + timestamp + ", because it doesn't match the current one (" + getHistoryEntry().getTimestamp() + ").";
                        RuntimeException ex = new RuntimeException(exceptionText);
                        AppLog.error(LOG_TAG, ex.getMessage());
                        AppLog.logException(ex);
                    }
                }
                return;
            }
        }
    }

    /**
     * Duplicates the original entry on a pool thread and stores the copy in historyEntry. On the
     * main thread it then marks images ready and starts classification, without checking the
     * bitmaps.
     */
    private class RerunPreparationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return loadRerunEntry(voids);
        }


        protected Void loadRerunEntry(Void... voids) {
            // Writes the duplicate straight into the shared field; receivers that test it for null
            // use it from here on.
            historyEntry = HistoryRepository.getInstance().duplicateEntry(originalTimestamp);

            AppLog.verbose(LOG_TAG, "ending rerun preparation");
            if (historyEntry == null) {
                AppLog.warn(LOG_TAG, "Rerun aborted: the original history entry (" + originalTimestamp + ") could not be loaded from disk. Cancelling the rerun.");
                // cancel on the main thread
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        InferenceFragment.this.cancel(CancelReason.IMG_ERROR);
                    }
                });
                return null;
            }

            // A cancel may have landed while duplicating. cancelWithError then found historyEntry
            // null and could not delete the copy, so it is unlocked and deleted here.
            if ((isCancelledFlag() || this.isCancelled()) && !historyEntry.isDeleted()) {
                AppLog.warn(LOG_TAG, "The current rerun has been cancelled before the original history entry could be duplicated. Duplication has just finished. Undoing by deleting the unused duplicate.");
                historyEntry.unlockThisEntry();
                historyEntry.delete();
            }

            return null;
        }

        /**
         * A null entry means duplication failed and a cancel is already posted. For a task stopped
         * with cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
         * rerun never reaches this method.
         */
        protected void onRerunLoaded(Void result) {
            if (historyEntry == null) {
                return;
            }

            imagesReady = true;
            onImagesReady();
        }

        @Override
        protected void onPostExecute(Void result) {
            onRerunLoaded(result);
        }
    }

    // delay before the slow device hint is shown
    public static final int SLOW_DEVICE_HINT_DELAY_MS = 26000;

    /**
     * Sets up the handlers and the slow-device hint, then reads the rerun arguments and gets the
     * entry. It registers receivers, restores or sets startTime, and starts the rerun task, the
     * image saver, or classification.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.verbose(LOG_TAG, "fragment onCreate");
        // Set to false here and to true in cancelWithError, so crash reports show whether the last
        // run was cancelled.
        AppLog.setCustomKey("CANCELLED_LAST_RUN", false);

        this.inBackground = false;
        imagesReady = false;
        lastIntentId = null;
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // Fresh list and handlers are created on each onCreate; both handlers use the calling
        // thread's looper.
        asyncTasks = new LinkedList<>();
        resultHandler = new Handler();
        hintHandler = new Handler(); // both handlers will be cleared once the inference has finished

        // After 26000 ms the hint appears only for a video input. While a rerun has no duplicate
        // yet, getHistoryEntry throws, and the catch turns that into a logged error.
        hintHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.info(LOG_TAG, "Showing slow device on camcorder hint.");
                    if (getHistoryEntry().getRepresentingInputImageOrVideo() != null && getHistoryEntry().getRepresentingInputImageOrVideo().isVideo())
                        activity.showSlowInfo();
                } catch (Exception e) {
                    RuntimeException ex = new RuntimeException("Could not show the slow device on camcorder hint.", e);
                    AppLog.error(LOG_TAG, "Could not show the slow device on camcorder hint.");
                    AppLog.logException(ex);
                }
            }
        }, SLOW_DEVICE_HINT_DELAY_MS);

        // the duplication task is only executed for a rerun, further below
        rerunTask = new RerunPreparationTask();
        // Added even when not rerunning, which keeps the list at the single task that
        // cancelWithError expects.
        asyncTasks.add(rerunTask);

        final Bundle args = getArguments();
        // The rerun flag and the original timestamp come from the arguments, with 0 meaning no
        // timestamp; a rerun rejects 0.
        rerun = args.getBoolean("com.quarinex.horsescanner.EXTRA_RERUN", false);
        originalTimestamp = args.getLong("com.quarinex.horsescanner.EXTRA_RERUN_ORIGINAL_TIMESTAMP", 0);
        if (rerun) {
            if (originalTimestamp == 0)
                throw new IllegalArgumentException("Requested a rerun, but did not receive the required EXTRA_RERUN_ORIGINAL_TIMESTAMP.");
            historyEntry = null; // the new HistoryEntry will be set in the RerunPreparationTask
        } else {
            try {
                // If the entry cannot be built from the arguments, historyEntry stays null and a
                // cancel with IMG_ERROR is queued.
                historyEntry = HistoryRepository.fromArguments(args);
            } catch (NoValidHistoryEntryIntentException e) {
                AppLog.warn(LOG_TAG, "Aborting the inference: the freshly created history entry could not be loaded from disk. Cancelling the run.");
                AppLog.logException(e);
                historyEntry = null;
                // cancel later, after onCreate has finished
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancel(CancelReason.IMG_ERROR);
                    }
                });
            }
        }

        AppLog.setCustomKey("Rerun", rerun);

        // The gallery note is shown only for fresh runs whose entry loaded.
        if (!rerun && historyEntry != null)
            showGalleryInfoNote();

        // Receivers are registered before the image saver or classification starts below, so no
        // signal from them is missed.
        registerReceivers();

        // A saved state keeps the original startTime, so the 13000 ms minimum counts from the
        // first start. Otherwise the clock starts now, and any current ad container is attached to
        // the activity.
        if (savedInstanceState != null) {
            AppLog.warn(LOG_TAG, "restoring inference fragment state after process got killed completely");

            startTime = savedInstanceState.getLong("STATE_START_TIME");
        } else {
            // onCreate() called the first time
            startTime = System.currentTimeMillis();

            AdContainer currentAdView = AdManager.getCurrentAdContainer();
            if (currentAdView != null)
                currentAdView.getController().attach(activity);
        }

        // start the rerun preparation or the classification, if needed
        if (rerun) {
            AppLog.verbose(LOG_TAG, "starting rerun");
            // The pool executor runs the duplication beside other AsyncTasks instead of queueing
            // it on the serial default executor.
            rerunTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            if (historyEntry == null) {
                AppLog.warn(LOG_TAG, "Not starting the classification, because there is no history entry.");
            } else {
                // Classification can start at once only if both the cropped and the high-quality
                // bitmaps exist.
                imagesReady = getHistoryEntry().isBitmapCroppedAvailable() && getHistoryEntry().isBitmapHighQualityAvailable();

                //Inference was already successful: simply return the result to the InferenceActivity.
                if (getHistoryEntry().getResult() != null) {
                    AppLog.verbose(LOG_TAG, "Re-using existing result.");
                    sendInferenceResult();
                    // Returning skips the image saver and a second classification. The activity is
                    // not yet created at this point, so sendInferenceResult only logs, and
                    // onActivityCreated sends the result later.
                    return;
                }

                if (imagesReady) {
                    onImagesReady();
                } else {
                    // the images are not saved yet; the local receiver continues once the ImageSaverService is done
                    ImageSaverService.startForEntry(getHistoryEntry());
                }
            }
        }
    }

    /**
     * Shows a hint if the input images were picked from the gallery.
     */
    private void showGalleryInfoNote(){
        // Several media that are all from the gallery only notify the preferences. A single
        // gallery image shows a help note unless the hint is disabled. Any exception is logged so
        // that onCreate continues.
        try {
            InputImageOrVideo[] originalMedia = (historyEntry==null)?null: historyEntry.getOriginalInputMedia();
            if(originalMedia == null || originalMedia.length == 0)
                return;
             
            if (originalMedia.length > 1 && isAllGalleryMedia(originalMedia)) {
                AppPreferences.getInstance().onMultipleGalleryImages();
            } else if (originalMedia.length == 1 && historyEntry!=null && historyEntry.getRepresentingInputImageOrVideo() != null && historyEntry.getRepresentingInputImageOrVideo().getSource() == InputSource.GALLERY) {
                //Single image from gallery was used.
                
                if (!AppPreferences.getInstance().isGalleryHintDisabled())
                    NoteDialogs.showNote(activity, R.string.gallery_image_help_msg);
            }
        } catch (Exception e){
            AppLog.error(LOG_TAG, "Could not show gallery info note: "+e.getMessage());
            AppLog.logException(e);
        }
    }

    private void registerReceivers() {
        // The null checks register each receiver once, however often this is called. The local
        // receiver is registered with false and the global one with true as the registry's last
        // argument.
        if (localReceiver == null) {
            localReceiver = new LocalBroadcastReceiver();

            IntentFilter localFilter = new IntentFilter();
            localFilter.addAction("com.quarinex.horsescanner.BROADCAST_HQ_IMAGE_SAVED");
            localFilter.addAction("com.quarinex.horsescanner.BROADCAST_IMAGES_SAVED_SUCCESSFULLY");
            localFilter.addAction("com.quarinex.horsescanner.BROADCAST_IMAGES_SAVING_FAILED");
            BroadcastRegistry.INSTANCE.register(localReceiver, localFilter, false);
        }

        if (globalReceiver == null) {
            globalReceiver = new GlobalBroadcastReceiver();

            IntentFilter globalFilter = new IntentFilter();
            globalFilter.addAction("com.quarinex.horsescanner.BROADCAST_TENSORFLOW_READY");
            globalFilter.addAction("com.quarinex.horsescanner.BROADCAST_OUT_OF_MEMORY_ERROR");
            globalFilter.addAction("com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_FINISHED");
            globalFilter.addAction("com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_ERROR_HISTORY_ENTRY_MISSING");
            globalFilter.addAction("com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_FAILED_GENERIC");
            globalFilter.addAction("com.quarinex.horsescanner.ClassificationService.BROADCAST_AUTO_RESTART");

            BroadcastRegistry.INSTANCE.register(globalReceiver, globalFilter, true);
        }
    }

    private void unregisterReceivers() {
        // Setting the fields to null lets sendInferenceResult, cancelWithError and onDestroy all
        // call this without unregistering a receiver twice.
        if (localReceiver != null) {
            BroadcastRegistry.INSTANCE.unregister(localReceiver);
            localReceiver = null;
        }
        if (globalReceiver != null) {
            BroadcastRegistry.INSTANCE.unregister(globalReceiver);
            globalReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.verbose(LOG_TAG, "fragment onDestroy");

        // The service is stopped only when MemoryController asks to save memory; otherwise it
        // keeps running after the fragment is destroyed.
        if (MemoryController.getInstance().shouldSaveMemory()) {
            AppLog.info(LOG_TAG, "InferenceFragment decided to stop the ClassificationService to save memory.");
            ClassificationService.stopService();
        }

        unregisterReceivers();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        AppLog.verbose(LOG_TAG, "fragment onDetach");
        super.onDetach();
        // Cleared so the fragment holds no reference to a finished activity; onAttach sets the
        // next one.
        activity = null;
    }

    @Override
    public void onPause() {
        AppLog.verbose(LOG_TAG, "fragment onPause");
        super.onPause();
        // From here on, results wait and cancels are stored until onResume.
        inBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.verbose(LOG_TAG, "fragment onResume");

        inBackground = false;

        // The retry runs only when no cancel is waiting and the entry still has no result.
        if (retryOnResume && pendingCancel == null && getHistoryEntry() != null && getHistoryEntry().getResult() == null) {
            retryOnResume = false;
            AppLog.info(LOG_TAG, "Retrying previously failed classification start now that the app is in the foreground.");
            startClassification();
        }

        // A pending cancel wins over a pending result. It is posted to a new Handler on the main
        // thread, so it runs after onResume returns, and the result check is skipped.
        if (pendingCancel != null) {
            AppLog.warn(LOG_TAG, "Running delayed cancel action.");
            new Handler().post(pendingCancel);
            pendingCancel = null;
        } else if (hasPendingResult()) {
            // Delayed retries are dropped first, so only this call drives the send;
            // sendInferenceResult computes the remaining wait again.
            resultHandler.removeCallbacksAndMessages(null);
            sendInferenceResult();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.info(LOG_TAG, "Binding from InferenceFragment.");
        Intent intent = new Intent(MainApp.getAppContext(), ClassificationService.getServiceClass());
        // serviceBound records whether bindService succeeded, so onStop can release the binding
        // even if no connection ever came up.
        serviceBound = MainApp.getAppContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // serviceBound is true once bindService succeeded, whether or not the connection came up
        // or stayed, so every binding made in onStart is released.
        if (serviceBound) {
            AppLog.info(LOG_TAG, "Unbinding from InferenceFragment.");
            // Releases the binding made in onStart; resetting the flag keeps a later onStop from
            // unbinding twice.
            MainApp.getAppContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
