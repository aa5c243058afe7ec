/*
 * Tests the queue of pending requests and two list screens. Persisted feedback is sent by
 * LazyPendingRequestSenderService only while a network is active: offline the stores keep it,
 * online both kinds reach the server, messages first, and the stores end up empty.
 * ScanSelectionActivity lists only some scans and returns the picked entry's timestamp.
 * MultipleBreedChoseActivity lists the breed names it is given and opens BreedActivity for a
 * tapped row.
 */
package scan

import android.app.*
import android.app.job.*
import android.content.*
import android.net.*
import android.view.*
import androidx.core.app.*
import androidx.recyclerview.widget.*
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.*
import com.quarinex.scanner.feedback.*
import com.quarinex.scanner.persisting.persistable.*
import com.quarinex.scanner.services.*
import df.*
import org.junit.*
import org.junit.Assert.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.*

/** The queue of requests to send, and two list screens. */
class ScanListsAndQueueTest : ScanKit() {
    /** JobScheduler runs no job here: its work is run by hand. */
    private fun runQueuedWork() {
        // onHandleWork is not public, so reflection calls it on a newly created service with an
        // empty intent.
        ReflectionHelpers.callInstanceMethod<Any?>(Robolectric.buildService(LazyPendingRequestSenderService::class.java).create().get(),
            "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent()))
    }

    private fun requestAndRun() {
        // androidx keeps the JobScheduler of an earlier test's app
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(JobIntentService::class.java, "sClassWorkEnqueuer").clear()
        LazyPendingRequestSenderService.requestProcessing()
        // A pending job with id 1 shows that requestProcessing scheduled the work; only then does
        // the work run by hand.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(1))
        runQueuedWork()
    }

    @Test
    fun queuedRequestsAreSentWhenOnline() {
        runQueuedWork() // whatever an earlier run left pending
        // Empties what the server recorded, so the counts below include only this test's requests.
        server.feedback.clear()
        // Two kinds of queued request: a feedback message and a result feedback for a stored
        // camera scan.
        PendingFeedbackRequest("Lovely app", "test device", "user-1", "me@example.org", "", "praise").persist()
        TrueResultFeedback(cameraEntry(BLACK)).persist()
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // No active network makes the device offline for the first run.
        network.setActiveNetworkInfo(null)
        requestAndRun()
        assertTrue(server.feedback.isEmpty())
        // Offline, the message is still in its store after the run.
        assertEquals(1, PendingFeedbackRequestStore.getInstance().getAll(true).size)
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        requestAndRun()
        // Once online, one run sends both requests.
        assertEquals(2, server.feedback.size)
        assertTrue(server.feedback[0].contains("Lovely app")) // messages go first
        assertTrue(server.feedback[1].contains("TrueResultFeedback"))
        assertTrue(PendingFeedbackRequestStore.getInstance().getAll(true).isEmpty() && ResultFeedbackStore.getInstance().getAll(true).isEmpty())
    }

    @Test
    fun scanSelectionListsResults() {
        val intent = Intent(app, ScanSelectionActivity::class.java)
        // Before any scan, the list waits until its "no scans" view is shown.
        start(ScanSelectionActivity::class.java, intent).let { until { it.findViewById<View>(R.id.txtNoScans).isShown } }
        val friesian = cameraEntry(BLACK)
        val meadow = cameraEntry(MEADOW)
        // Stored but never inferred, so it has no result.
        cameraEntry(BLACK) // not classified
        for (entry in listOf(friesian, meadow)) {
            infer(entry)
            // The wait for a stored result keeps the classification of one entry from overlapping
            // the next.
            until { stored(entry.timestamp)!!.hasResult() }
        }
        val selection = start(ScanSelectionActivity::class.java, intent)
        val scans = selection.findViewById<RecyclerView>(R.id.scansRecycler).also { until { it.childCount > 0 } }
        assertFalse(selection.findViewById<View>(R.id.txtNoScans).isShown)
        // Three entries are stored but one row is expected, and its text has to start with the
        // friesian breed's name.
        assertEquals(1, scans.adapter!!.itemCount)
        assertTrue(texts(scans.getChildAt(0)).startsWith(BreedLookup.find("friesian").name))
        click(scans.getChildAt(0))
        // Tapping a row finishes the screen with RESULT_OK and the entry's timestamp under TS.
        assertTrue(selection.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(selection).resultCode)
        assertEquals(friesian.timestamp, shadowOf(selection).resultIntent.getLongExtra(TS, -1))
    }

    @Test
    fun multipleBreedChoiceListsBreeds() {
        // A plain activity serves as the caller, so the intent that startWithBreedNames builds can
        // be taken from its started queue.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        MultipleBreedChoseActivity.startWithBreedNames(caller, arrayListOf("friesian", "arabian"))
        val choice = start(MultipleBreedChoseActivity::class.java, shadowOf(caller).nextStartedActivity)
        val breeds = choice.findViewById<RecyclerView>(R.id.breed_me_list)
        // One row for each name passed in, in the same order.
        assertEquals(2, breeds.adapter!!.itemCount)
        assertTrue(texts(breeds.getChildAt(0)).contains(BreedLookup.find("friesian").name))
        assertTrue(texts(breeds.getChildAt(1)).contains(BreedLookup.find("arabian").name))
        click(breeds.getChildAt(1))
        assertEquals(BreedActivity::class.java.name, shadowOf(choice).nextStartedActivity.component!!.className)
    }
}
