/*
 * Holds a user's message as a persistable pending request managed by PendingFeedbackRequestStore.
 * submit only asks the background sender to run and does not store the request, so it must be
 * persisted first. execute posts all fields as one JSON object to the feedback server and deletes
 * the request only after the post returns. If the post throws, delete is skipped.
 */
package com.quarinex.scanner.feedback;

import com.quarinex.scanner.persisting.persistable.PendingFeedbackRequestStore;
import com.quarinex.scanner.persisting.persistable.Persistable;
import com.quarinex.scanner.persisting.persistable.PersistableManager;
import com.quarinex.scanner.services.LazyPendingRequestSenderService;

import org.json.JSONException;
import org.json.JSONObject;

import requests.FeedbackServer;
import requests.PendingRequest;

/** A message from the user to the app makers, kept in the {@link PendingFeedbackRequestStore} until it was sent. */
public class PendingFeedbackRequest extends Persistable implements PendingRequest {
    private static final long serialVersionUID = 1L;

    private final String message;
    private final String deviceInfo;
    private final String userId;
    private final String userEmail;
    private final String feedbackDetails;
    private final String subjectKey;

    public PendingFeedbackRequest(String message, Object deviceInfo, String userId, String userEmail,
                                  String feedbackDetails, String subjectKey) {
        this.message = message;
        // String.valueOf accepts any device-info object and turns null into the text "null", so
        // this field is never null.
        this.deviceInfo = String.valueOf(deviceInfo);
        this.userId = userId;
        this.userEmail = userEmail;
        this.feedbackDetails = feedbackDetails;
        this.subjectKey = subjectKey;
    }

    /** Asks for the stored request to be sent in the background. */
    public void submit() {
        LazyPendingRequestSenderService.requestProcessing();
    }

    @Override
    public void execute() throws java.io.IOException, JSONException {
        // JSONObject.put removes a key whose value is null, so a missing user id, email, subject
        // or details is left out of the body instead of being sent.
        FeedbackServer.post(new JSONObject().put("type", "message").put("subject", subjectKey).put("message", message)
                .put("device", deviceInfo).put("user_id", userId).put("email", userEmail).put("details", feedbackDetails));
        delete();
    }

    @Override
    public long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    protected PersistableManager fetchSpecificPersistableManager() {
        return PendingFeedbackRequestStore.getInstance();
    }
}
