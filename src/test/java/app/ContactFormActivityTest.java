/*
 * Runs the contact form end to end. send() opens the form with a subject and an e-mail
 * requirement, fills in the message and the e-mail, and presses send. stored() counts the queued
 * feedback requests, and closed() presses close and returns the result code. One test starts a
 * local server and runs the sender job by reflection, to see the queued request posted and then
 * removed. The other test covers the refusals and sending without an e-mail.
 */
package app;

import static com.quarinex.scanner.activities.ContactFormActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.ContactFormActivity;
import com.quarinex.scanner.persisting.persistable.PendingFeedbackRequestStore;
import com.quarinex.scanner.services.LazyPendingRequestSenderService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

import servers.inference.InferenceServer;

/** The contact form as the "More" tab opens it (subject GENERAL). */
public class ContactFormActivityTest extends AppScreens {
    private ContactFormActivity send(boolean requireEmail, String message, String email) {
        ContactFormActivity form = open(ContactFormActivity.class, new Intent(app, ContactFormActivity.class)
                .putExtra(EXTRA_USER_FEEDBACK_SUBJECT_KEY, "GENERAL").putExtra(EXTRA_REQUIRE_EMAIL, requireEmail));
        ((EditText) form.findViewById(R.id.user_message_edit_text)).setText(message);
        // The switch is turned on only when an e-mail is given, but the text is set either way, so
        // a null e-mail leaves the field empty.
        if (email != null) ((Switch) form.findViewById(R.id.allow_email_switch)).setChecked(true);
        ((EditText) form.findViewById(R.id.email_edit_text)).setText(email);
        form.findViewById(R.id.send_button).performClick();
        return form;
    }

    private static int stored() {
        // Counts the pending feedback requests in the store. It rises by one for each accepted
        // send and drops back to zero once the sender job has run.
        return PendingFeedbackRequestStore.getInstance().getAll(true).size();
    }

    private static int closed(Activity form) {
        form.findViewById(R.id.close_button).performClick();
        assertTrue(form.isFinishing());
        return shadowOf(form).getResultCode();
    }

    /** What the queued job does (JobScheduler jobs don't run here). */
    private static void runSenderJob() throws Exception {
        // getDeclaredMethod together with setAccessible lets the test call onHandleWork even if it
        // is not public. The call runs on a fresh service built by setupService, with an empty
        // intent.
        Method work = LazyPendingRequestSenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(LazyPendingRequestSenderService.class), new Intent());
    }

    @Test
    public void sentMessageIsStoredThenSubmittedToTheServer() throws Exception {
        InferenceServer server = InferenceServer.start(0);
        // Port 0 lets the server choose a free port. Its URL goes into a system property that is
        // cleared in finally, whatever the outcome.
        System.setProperty("scanner.server.url", server.getUrl());
        try {
            runSenderJob(); // ends any earlier run
            ContactFormActivity form = send(false, "  Lovely app  ", "rider@example.org");
            assertEquals(View.VISIBLE, form.findViewById(R.id.success_container).getVisibility());
            assertEquals(1, stored());
            assertEquals(LazyPendingRequestSenderService.class.getName(),
                    app.getSystemService(JobScheduler.class).getPendingJob(1).getService().getClassName());
            runSenderJob();
            JSONObject body = new JSONObject(server.feedback.get(0));
            // The message arrives trimmed: "  Lovely app  " is expected as "Lovely app", joined
            // with the subject and the e-mail by slashes.
            assertEquals("GENERAL/Lovely app/rider@example.org", body.get("subject") + "/" + body.get("message") + "/" + body.get("email"));
            assertEquals(0, stored());
            assertEquals(Activity.RESULT_OK, closed(form));
        } finally {
            server.stop();
            System.clearProperty("scanner.server.url");
        }
    }

    @Test
    public void emptyMessageOrInvalidEmailIsRefusedAndNoEmailClosesAtOnce() {
        send(false, "   ", null);
        assertToast(R.string.please_enter_your_message_before_sending);
        // "rider@" is refused as an e-mail, so nothing is sent and closing the form reports
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, closed(send(false, "Hello", "rider@")));
        assertToast(R.string.if_you_want_an_email_it_must_be_valid);
        ContactFormActivity required = send(true, "Hello", null); // e-mail field shown without the switch
        assertEquals(View.GONE, required.findViewById(R.id.allow_email_switch).getVisibility());
        assertEquals(View.VISIBLE, required.findViewById(R.id.email_input_container).getVisibility());
        assertToast(R.string.if_you_want_an_email_it_must_be_valid);
        assertEquals(0, stored());
        // With the switch off and no e-mail, the form is sent and the result is already RESULT_OK
        // before close is pressed.
        assertEquals(Activity.RESULT_OK, shadowOf(send(false, "Hello", null)).getResultCode()); // sent without e-mail
        assertToast(R.string.thank_you_for_your_feedback);
        assertEquals(1, stored());
    }
}
