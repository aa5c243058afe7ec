/*
 * Runs image classification for history entries inside an Android foreground service. The static
 * entry points send action intents to whichever service class getServiceClass picks.
 * onStartCommand dispatches on the action, builds or reuses an online or offline classifier, and
 * starts a worker thread only when none is recorded. The worker runs runClassificationJob, which
 * saves the result and broadcasts a finished, missing, failed or out-of-memory outcome, then calls
 * shutdownIfUnused. workerThread and classificationJob are shared between onStartCommand and the
 * worker, and they are set and cleared under workerLock.
 */
package com.quarinex.scanner.services;

import usage.UsageCounter;

import models.ModelRegistry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.quarinex.scanner.MainApp;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.InferenceActivity;
import com.quarinex.scanner.ai.siwalu.Classifier;
import com.quarinex.scanner.ai.siwalu.ClassificationResultFiltered;
import com.quarinex.scanner.ai.siwalu.ModelFile;
import com.quarinex.scanner.ai.siwalu.OfflineClassifier;
import com.quarinex.scanner.ai.siwalu.OnlineClassifier;
import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailed;
import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailedBrokenModelFiles;
import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailedUnknownReason;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryRepository;
import com.quarinex.scanner.utils.AppLog;
import com.quarinex.scanner.utils.MemoryController;
import util.Preconditions;

import settings.AppSettings;

import modelfiles.ModelFileStore;

import java.io.FileNotFoundException;

public class ClassificationService extends ForegroundService {

    private static final String LOG_TAG = ClassificationService.class.getSimpleName();

    /**
     * Built by initializeClassifier and reused across requests until resetClassifier releases it.
     * A null value counts as not initialized, and onStartCommand stops the service in that case.
     */
    private Classifier classifier = null;

    /**
     * Non-null while a job is registered. It is assigned and cleared together with
     * classificationJob under workerLock, so the two are null at the same time.
     */
    private Thread workerThread = null;
    private final Object workerLock = new Object();

    /**
     * Pairs an entry with a cancel flag. The flag is volatile because onStartCommand sets it while
     * the worker thread reads it after classify returns or throws.
     */
    private class ClassificationJob {
        private final HistoryEntry entry;
        private volatile boolean cancelled;

        public void cancel() {
            this.cancelled = true;
        }

        public HistoryEntry getEntry() {
            return entry;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private ClassificationJob(HistoryEntry entry) {
            this.entry = entry;
            this.cancelled = false;
        }
    }

    /**
     * The job whose thread is held in workerThread. It is used to report the running entry's
     * timestamp and to let the finished worker check that it is still the current job.
     */
    private ClassificationJob classificationJob = null;


    /**
     * Runs on the worker thread. Cancellation is checked only after classify returns or throws, so
     * a cancelled job is not stopped early by this method; its outcome is simply dropped. A result
     * is saved only if the entry still exists; otherwise its timestamp is broadcast as missing.
     */
    private void runClassificationJob(ClassificationJob job) {
        try {
            Preconditions.checkNotNull(job,
                    "Can't run a null classificationJob."
            );
            HistoryEntry entry = job.getEntry();

            // Begin the image classification
            AppLog.info(LOG_TAG, "Beginning classification of the history entry "
                    + entry.getTimestamp() + ".");
            ClassificationResultFiltered result = classifier.classify(entry);
            if (job.isCancelled()) {
                // Silently end the classification and don't save any result.
                return;
            }
            if (!entry.isDeleted()) {
                entry.setResultAndPersist(result);
                broadcastClassificationFinished(entry);
            } else {
                AppLog.warn(LOG_TAG,
                        "The history entry "
                        + entry.getTimestamp()
                        + " has been deleted during classification (it existed when we started)."
                );
                broadcastHistoryEntryMissing(entry.getTimestamp());
            }
        } catch (Exception exception) {
            // Cancellation is checked first so that a failure caused by interrupting the thread is
            // not reported to receivers.
            if (job.isCancelled()) {
                // In this case we can ignore all exceptions or anything else that went wrong during the execution,
                // because we're not interested in the result anyway since the job has been cancelled.
                AppLog.warn(LOG_TAG,
                        "An exception occurred while executing the ClassificationService" +
                                " in the background, but we will ignore it, because it" +
                                " occurred after the classification has been cancelled."
                );
                return;
            }

            ClassificationFailed exceptionToBroadcast;
            // A ClassificationFailed is broadcast unchanged. Any other exception is wrapped as an
            // unknown-reason failure that records whether the offline classifier was in use.
            if (exception instanceof ClassificationFailed) {
                exceptionToBroadcast = (ClassificationFailed) exception;
            } else {
                boolean isOffline = classifier instanceof OfflineClassifier;
                exceptionToBroadcast = new ClassificationFailedUnknownReason(
                        "An unknown exception occurred while executing the ClassificationService" +
                                " in the background: " + exception,
                        exception,
                        isOffline
                );
            }
            AppLog.warn(LOG_TAG, exceptionToBroadcast.getMessage());
            if (exceptionToBroadcast.shouldBeLogged()) AppLog.logException(exceptionToBroadcast);

            broadcastClassificationFailed(exceptionToBroadcast);
        } catch (OutOfMemoryError memoryError) {
            if (job.isCancelled()) {
                // In this case we can ignore all errors, because we're not interested in the
                // result anyway since the job has been cancelled.
                AppLog.warn(LOG_TAG,
                        "An OutOfMemoryError occurred during classification, but we ignore it because" +
                                " the job has been cancelled."
                );
                return;
            }
            AppLog.warn(LOG_TAG,
                    "OutOfMemoryError occurred while running the classification: "
                    + memoryError
            );
            broadcastOutOfMemory();
        } finally {
            // Runs after every path, including the early returns for cancelled jobs, so the
            // service is reconsidered for shutdown once per job.
            shutdownIfUnused();
        }
    }

    /**
     * Either stops the whole service, which lets onDestroy release the classifier, or only ends
     * foreground work and keeps the classifier loaded for the next request. Which one happens
     * depends on the memory controller.
     */
    private void shutdownIfUnused() {
        AppLog.debug(LOG_TAG, "service isn't used actively anymore.");

        if (MemoryController.getInstance().shouldShutdownService()) {
            AppLog.debug(LOG_TAG, "Shutting down classification service, " +
                    "because the memory controller suggests it.");
            stopSelf();
        } else {
            stopBackgroundWork();
        }
    }

    /**
     * The service counts as in use while the shared UsageCounter is above zero. onStartCommand
     * increments it after an automatic restart.
     */
    private boolean isServiceInUse() {
        return UsageCounter.getInstance().getCount() > 0;
    }

    /**
     * Broadcasts before stopping so that receivers learn why the service went away.
     */
    private void reportFailureAndStop(ClassificationFailedBrokenModelFiles failure) {
        broadcastClassificationFailed(failure);
        stopSelf();
    }

    //
    //   B R O A D C A S T   M E S S A G E S
    //

    private void broadcastHistoryEntryMissing(long historyEntryTimestamp) {
        Bundle extras = new Bundle();
        // Keyed by timestamp. When the intent lacked one, the value is -1, taken from the default
        // in onStartCommand.
        extras.putLong("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", historyEntryTimestamp);

        sendBroadcastWithExtras(
                "com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_ERROR_HISTORY_ENTRY_MISSING",
                extras
        );
    }

    private void broadcastClassificationFailed(ClassificationFailed exception) {
        Bundle extras = new Bundle();
        // The exception object itself travels as a Serializable extra, so receivers can inspect
        // its type and message.
        extras.putSerializable("com.quarinex.horsescanner.EXTRA_CLASSIFICATION_FAILED_EXCEPTION", exception);
        sendBroadcastWithExtras(
                "com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_FAILED_GENERIC",
                extras
        );
    }

    private void broadcastClassificationFinished(HistoryEntry entry) {
        Preconditions.checkNotNull(entry,
                "The given history entry must not be null"
        );
        Bundle extras = new Bundle();
        extras.putLong("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", entry.getTimestamp());
        sendBroadcastWithExtras(
                "com.quarinex.horsescanner.ClassificationService.BROADCAST_CLASSIFICATION_FINISHED",
                extras
        );
    }

    /**
     * Stops the service after broadcasting. Both a failed job and a failed classifier
     * initialization reach this.
     */
    private void broadcastOutOfMemory() {
        sendBroadcast("com.quarinex.horsescanner.BROADCAST_OUT_OF_MEMORY_ERROR");
        stopSelf();
    }

    private void broadcastTensorflowReady() {
        sendBroadcast("com.quarinex.horsescanner.BROADCAST_TENSORFLOW_READY");
    }


    /**
     * Also records the result as a custom log key, so every check refreshes it; resetClassifier
     * calls this method only for that side effect.
     */
    private boolean isClassifierInitialized() {
        boolean initialized = classifier != null;
        AppLog.setCustomKey("tensorflowInitialized", initialized);
        return initialized;
    }


    /**
     * Decides which class every static entry point targets. onDestroy kills the process for this
     * class but not for the main-process variant. The choice is also recorded as a log key.
     */
    public static Class getServiceClass() {

        boolean mainProcess = AppSettings.getInstance().isMainProcessMode();
        AppLog.setKey("CLASSIFICATION_PROCESS_MODE", mainProcess ? "main" : "separate");

        return mainProcess ? ClassificationServiceMainProcess.class : ClassificationService.class;
    }



    /**
     * Builds a classifier for the requested mode when none exists and broadcasts readiness on
     * success. Failures take one of three routes: out of memory broadcasts and stops, broken or
     * missing model files report a ClassificationFailedBrokenModelFiles and stop, and any other
     * exception is rethrown as a RuntimeException out of onStartCommand.
     */
    private void initializeClassifier(boolean useOfflineMode) {

        // Detects that the offline setting changed since the classifier was built. Example:
        // classifier is an OnlineClassifier and useOfflineMode is true, so it is released and
        // rebuilt as an OfflineClassifier below, unless a job still runs on it; then the next
        // request rebuilds it.
        boolean illegalUseOfPreviousClassifier =
                (isClassifierInitialized() && useOfflineMode && classifier instanceof OnlineClassifier) ||
                (!useOfflineMode && classifier instanceof OfflineClassifier);

        // While workerThread is set, the existing classifier is kept, so isClassifierInitialized
        // stays true and this request also uses the old mode.
        if (illegalUseOfPreviousClassifier && workerThread == null) {
            AppLog.debug(LOG_TAG, "Resetting the classifier, because the offline mode has been changed" +
                    " and so we need to recreate the classifier the next time.");
            resetClassifier();
        }

        if (!isClassifierInitialized()) {
            try {
                if (useOfflineMode) {
                    AppLog.info(LOG_TAG, "Initialize the classifier (offline).");
                    ModelFile model  = ModelRegistry.getInstance().getModelFile();
                    ModelFile labels = ModelRegistry.getInstance().getLabelsFile();
                    classifier = new OfflineClassifier(getAssets(), model, labels);
                } else {
                    AppLog.info(LOG_TAG, "Initialize the classifier (online).");
                    classifier = new OnlineClassifier();
                }

                AppLog.info(LOG_TAG, "The classifier has been initialized successfully.");
                broadcastTensorflowReady();
            } catch (OutOfMemoryError memoryError) {
                AppLog.warn(LOG_TAG, "OutOfMemoryError occurred while trying to initialize TensorFlow: " + memoryError);
                broadcastOutOfMemory();
            } catch (Exception exception) {
                // Model files count as broken when loading throws a RuntimeException whose message
                // contains the load-failure text, or a FileNotFoundException. String.valueOf turns
                // a null message into "null", so contains cannot throw.
                boolean brokenModelFilesException =
                        (exception instanceof RuntimeException && String.valueOf(exception.getMessage()).contains("Failed to load model from")) ||
                        (exception instanceof FileNotFoundException);

                if (brokenModelFilesException) {
                    // If the file exists it is taken as corrupt, and all offline data is deleted
                    // so a fresh download can start. If it is absent, only the failure is
                    // reported.
                    if (ModelFileStore.getInstance().isModelFilePresent()) {
                        ClassificationFailedBrokenModelFiles failure = new ClassificationFailedBrokenModelFiles(
                                "Model file seems to be broken. Deleting it in order to start new download. This can happen e.g." +
                                        " if the model file used a newer TensorFlow version as included in this app.",
                                exception
                        );
                        AppLog.warn(LOG_TAG,
                                "Model file seems to be broken. Deleting it in order to start new download. This can happen e.g." +
                                        " if the model file used a newer TensorFlow version as included in this app."
                        );
                        AppLog.logException(failure);

                        try {
                            AppLog.info(LOG_TAG, "Requesting the deletion of the broken model file along with all downloaded offline data.");
                            DownloadService.deleteOfflineData();
                            reportFailureAndStop(failure);
                        } catch (Exception e) {
                            // When deletion throws, reportFailureAndStop has not run, so nothing
                            // is broadcast and the service is not stopped here. The broken-model
                            // failure becomes the cause of the rethrown exception.
                            throw new RuntimeException("Failed to delete model file after detecting that it may be broken.", failure);
                        }
                    } else {
                        ClassificationFailedBrokenModelFiles failure = new ClassificationFailedBrokenModelFiles(
                                "Model file seems to be missing. Signaling error in order to start new download.",
                                exception
                        );
                        AppLog.warn(LOG_TAG, "Model file seems to be missing. Signaling error in order to start new download.");
                        AppLog.logException(failure);
                        reportFailureAndStop(failure);
                    }
                } else {
                    throw new RuntimeException("Unknown error while initializing TensorFlow: " + exception, exception);
                }
            }
        } else {
            AppLog.debugWithFlag(LOG_TAG, "Tensorflow is already initialized. Skipping further actions.", false);
        }
    }



    /**
     * Carries no extras. onStartCommand accepts this action even when no job is running.
     */
    public static void cancelClassification() {
        startServiceWithAction(
                ClassificationService.getServiceClass(),
                "com.quarinex.horsescanner.ClassificationService.ACTION_CANCEL_CLASSIFICATION",
                null
        );
    }

    /**
     * Returns whatever startServiceWithAction reports for the start request. The offline flag is
     * read from settings at call time and travels in the intent, so each request decides its own
     * mode, and onStartCommand can still fall back to online.
     */
    public static boolean classify(HistoryEntry historyEntry) {
        Preconditions.checkNotNull(historyEntry, "Can't classify a null history entry.");

        // Persist the history entry before the service is asked to classify it.
        historyEntry.persist();

        Bundle extras = new Bundle();
        extras.putLong("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", historyEntry.getTimestamp());
        boolean offlineMode = AppSettings.getInstance().isOfflineModeEnabled();
        extras.putBoolean("com.quarinex.horsescanner.offline_mode", offlineMode);

        return startServiceWithAction(
                ClassificationService.getServiceClass(),
                "com.quarinex.horsescanner.ClassificationService.ACTION_CLASSIFY",
                extras
        );
    }

    /**
     * The intent has no offline extra, so getBooleanExtra yields false and an online classifier is
     * built. No foreground work starts, because startBackgroundWork is called only for the
     * classify action.
     */
    public static void startWithoutClassification() {
        startServiceWithAction(
                ClassificationService.getServiceClass(),
                "com.quarinex.horsescanner.ClassificationService.ACTION_START_WITHOUT_CLASSIFICATION",
                null
        );
    }

    /**
     * Stops the service through the context rather than an action intent, which leads to onDestroy
     * without going through onStartCommand.
     */
    public static void stopService() {
        AppLog.info(LOG_TAG, "Sending stop request.");

        Context context = MainApp.getAppContext();
        context.stopService(new Intent(context, ClassificationService.getServiceClass()));
    }

    //
    //  S E R V I C E   F U N C T I O N A L I T Y
    //

    private void resetClassifier() {
        // Safe to call when nothing is built, which lets onDestroy and a mode change both call it
        // unconditionally.
        if (classifier != null) {
            AppLog.info(LOG_TAG, "Resetting classifier/tensorflow API.");
            classifier.release();
            classifier = null;
            isClassifierInitialized(); //just logging
        }
    }

    /**
     * Every caller holds workerLock. Clearing both fields together keeps the rule that a non-null
     * workerThread means classificationJob is non-null, which onStartCommand relies on when it
     * reads the running entry.
     */
    private void clearWorkerThread() {
        workerThread = null;
        classificationJob = null;
    }

    //
    //   F O R E G R O U N D   S E R V I C E
    //

    protected void sendBroadcastWithExtras(String action, Bundle extras) {
        broadcast(action, extras, false);
    }

    @Override
    protected int getNotificationId() {
        return 89335;
    }

    @Override
    protected String getNotificationTitle() {
        return getString(R.string.notification_classification_service);
    }

    @Override
    protected Intent getNotificationIntent() {
        Intent notificationIntent = new Intent(this, InferenceActivity.class);
        // Reuse the activity if it is already on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return notificationIntent;
    }

    @Override
    protected String getNotificationText() {
        return getString(R.string.currently_classifying_history_entry);
    }

    @Override
    protected void startBackgroundWork() {
        // Both overrides are gated on the usage counter, so with a count of zero they do nothing.
        if (isServiceInUse()) super.startBackgroundWork();
    }

    @Override
    protected void stopBackgroundWork() {
        if (isServiceInUse()) super.stopBackgroundWork();
    }

    @Override
    protected void sendBroadcast(String action) {
        broadcast(action, null, false);
    }

    //
    // S E R V I C E   L I F E S Y C L E
    //

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The classifier is released first, then any worker still recorded is interrupted and
        // logged as unexpected. The process is killed last, and only for this class, since in the
        // main-process variant killing it would end the app.
        AppLog.info(LOG_TAG, "ClassificationService onDestroy");

        resetClassifier();

        synchronized (workerLock) {
            if (workerThread != null) {
                workerThread.interrupt();
                clearWorkerThread();
                IllegalStateException exception = new IllegalStateException("Destroying the ClassificationService before the workerThread has been interrupted. This shouldn't happen");
                AppLog.warn(LOG_TAG, "Destroying the ClassificationService before the workerThread has been interrupted. This shouldn't happen");
                AppLog.logException(exception);
            }
        }

        super.onDestroy();

        // Kill the service's process to free all of its resources.
        if (!(this instanceof ClassificationServiceMainProcess)) android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            // The service has been restarted by the system, because it has been killed unexpectedly.

            // see onStartCommand() doc why this might happen
            UsageCounter.getInstance().increment();
            sendBroadcast("com.quarinex.horsescanner.ClassificationService.BROADCAST_AUTO_RESTART");
        } else {
            String action = intent.getAction();
            AppLog.info(LOG_TAG, "Receiving action request: " + action);

            // The job is flagged before the thread is interrupted, so runClassificationJob
            // discards the result or error whenever classify ends. Clearing the fields lets a new
            // classify request start a thread right away.
            if (action.equals("com.quarinex.horsescanner.ClassificationService.ACTION_CANCEL_CLASSIFICATION")) {
                synchronized (workerLock) {
                    if (workerThread != null) {
                        AppLog.debug(LOG_TAG, "Cancelling classification of " + classificationJob.getEntry().getTimestamp());
                        classificationJob.cancel();
                        AppLog.debug(LOG_TAG, "Interrupting worker thread.");
                        workerThread.interrupt();
                        clearWorkerThread();
                        shutdownIfUnused();
                    } else
                        AppLog.debug(LOG_TAG, "Nothing to cancel, because there isn't any running classification task.");
                }

                if (!isClassifierInitialized()) {
                    // Without a classifier the service has most likely already been shut down,
                    // so stop it again.
                    AppLog.debug(LOG_TAG, "stopSelf(), because the classifier isn't " +
                            "initialized which suggest that this service has already " +
                            "been shutdown before receiving the cancellation signal."
                    );
                    stopSelf();
                }
            } else {
                // Only the classify action enters foreground work; the
                // start-without-classification action just loads the classifier.
                if (action.equals("com.quarinex.horsescanner.ClassificationService.ACTION_CLASSIFY"))
                    startBackgroundWork();

                boolean offlineMode = intent.getBooleanExtra("com.quarinex.horsescanner.offline_mode", false);
                // Example: offline mode is on in settings but no model file is stored yet.
                // offlineMode becomes false, an online classifier serves this request only, and
                // the user sees a toast.
                if (offlineMode && !ModelFileStore.getInstance().isModelFilePresent()) {
                    AppLog.debug(LOG_TAG, "Offline mode is globally enabled, but the required model file does not yet exist offline. " +
                            "So the offline mode will be disabled locally (for this classification only).");
                    Toast.makeText(MainApp.getAppContext(), R.string.model_file_missing_download_in_progress, Toast.LENGTH_LONG).show();
                    offlineMode = false;
                }
                initializeClassifier(offlineMode);
                if (isClassifierInitialized()) {
                    if (action.equals("com.quarinex.horsescanner.ClassificationService.ACTION_START_WITHOUT_CLASSIFICATION"))
                        ; // Do nothing more. We first wanted to initialize the TensorFlow API and that's what we've done now.
                    else if (action.equals("com.quarinex.horsescanner.ClassificationService.ACTION_CLASSIFY")) {
                        HistoryEntry historyEntryToClassify;
                        try {
                            // An IllegalStateException from fromIntent is reported as a missing
                            // entry, using the timestamp extra or -1 if the intent has none.
                            historyEntryToClassify = HistoryRepository.fromIntent(intent);
                        } catch (IllegalStateException e) {
                            historyEntryToClassify = null;
                            broadcastHistoryEntryMissing(
                                    intent.getLongExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", -1)
                            );
                        }

                        if (historyEntryToClassify != null) {
                            synchronized (workerLock) {
                                // Example: entry 1000 is running. A request for 1000 is ignored,
                                // while a request for 2000 throws, since only one job is tracked
                                // at a time.
                                boolean alreadyRunningClassification = workerThread != null;
                                boolean alreadyClassifyingTheGivenEntry =
                                        alreadyRunningClassification && classificationJob.getEntry().getTimestamp() == historyEntryToClassify.getTimestamp();
                                if (!alreadyRunningClassification) {
                                    // The job is captured in a final local so that the finished
                                    // thread can compare it with the current job.
                                    final ClassificationJob job = new ClassificationJob(historyEntryToClassify);
                                    classificationJob = job;
                                    workerThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            runClassificationJob(job);
                                            synchronized (workerLock) {
                                                // Clears the worker state under the lock once the
                                                // job has ended, unless a cancel has already
                                                // handed it to a newer job.
                                                if (classificationJob == job) clearWorkerThread();
                                            }
                                        }
                                    });
                                    workerThread.start();
                                } else {
                                    if (alreadyClassifyingTheGivenEntry)
                                        AppLog.debug(LOG_TAG, "Already classifying the history entry " + historyEntryToClassify.getTimestamp() + ". So we can just ignore the new request.");
                                    else
                                        throw new IllegalStateException(
                                                "Received a classification request for history entry " + historyEntryToClassify.getTimestamp() +
                                                        ", although there is still a running classification task for " + classificationJob.getEntry().getTimestamp()
                                        );
                                }
                            }
                        }
                    }
                } else {
                    AppLog.warn(LOG_TAG, "Stopping service, because the classifier couldn't be initialized.");
                    stopSelf();
                }
            }
        }

        // Every path returns START_STICKY, so the system restarts the service after killing it and
        // delivers the null intent handled at the top of this method.
        return START_STICKY;
    }
}
