package com.quarinex.scanner.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.quarinex.scanner.MainApp;
import com.quarinex.scanner.feedback.PendingFeedbackRequest;
import com.quarinex.scanner.feedback.ResultFeedback;
import com.quarinex.scanner.persisting.persistable.PendingFeedbackRequestStore;
import com.quarinex.scanner.persisting.persistable.ResultFeedbackStore;

import java.util.ArrayList;
import java.util.Collection;

import requests.PendingRequest;

import util.Logger;
import util.Connectivity;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class LazyPendingRequestSenderService extends JobIntentService {

    private final static String TAG = LazyPendingRequestSenderService.class.getSimpleName();

    /**
     * This process-wide flag stops duplicate enqueues; only finishProcessing clears it. Both read
     * and write it under the class's lock.
     */
    private static boolean requestPending = false;


    /**
     * Starts this service to process all pending requests in the background, unless
     * a processing run has already been requested.
     */
    public static synchronized void requestProcessing() {
        // While a run is pending, further calls are dropped, so requests added during a run wait
        // for the next call after it finishes.
        if (!requestPending) {
            requestPending = true;
            enqueue(MainApp.getAppContext(), new Intent());
        } else {
            Logger.debug(TAG, "There is already a running service for processing LazyPendingRequests. Skipping the new request.", false);
        }
    }

    private static synchronized void finishProcessing() {
        Logger.verbose(TAG, "LazyPendingRequests processing completed.");
        requestPending = false;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            Logger.verbose(TAG, "LazyPendingRequests processing begin.");
            ArrayList<PendingRequest> pendingRequests = new ArrayList<>();

            PendingFeedbackRequestStore pendingFeedbackRequestStore = PendingFeedbackRequestStore.getInstance();
            Collection<PendingFeedbackRequest> pendingFeedbackRequests = pendingFeedbackRequestStore.getAll(true);

            // Feedback requests go first, so they are executed before result feedbacks.
            for (PendingFeedbackRequest pendingFeedbackRequest : pendingFeedbackRequests) {
                pendingRequests.add(pendingFeedbackRequest);
            }

            ResultFeedbackStore resultFeedbackStore = ResultFeedbackStore.getInstance();
            Collection<ResultFeedback> resultFeedbacks = resultFeedbackStore.getAll(true);
            for (ResultFeedback resultFeedback : resultFeedbacks) {
                pendingRequests.add(resultFeedback);
            }

            if (!pendingRequests.isEmpty()) {
                Logger.info(TAG, "Found " + pendingRequests.size() + " LazyPendingRequests.");
                // When offline, nothing is sent, and nothing retries until requestProcessing is
                // called again.
                if (Connectivity.isOnline(this)) {
                    for (PendingRequest pendingRequest : pendingRequests) {
                        // An exception from one request ends the loop, and the remaining requests
                        // are not executed in this run.
                        pendingRequest.execute();
                    }
                } else {
                    Logger.info(TAG, "No Internet connection. Skipping LazyPendingRequests processing. Done.");
                }
            } else {
                Logger.info(TAG, "No LazyPendingRequests found. Done.");
            }

        } catch (Exception e) {
            Logger.error(TAG, "Error while trying to process LazyPendingRequests.");
            Logger.logException(e);
        } finally {
            // Reset the flag even after a failure so that later requests are not skipped forever.
            finishProcessing();
        }
    }

    /**
     * The intent is passed through unchanged, and onHandleWork does not read its contents.
     */
    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, LazyPendingRequestSenderService.class, 1, intent);
    }

}
