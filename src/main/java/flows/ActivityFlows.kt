package flows

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.onEach
import tracking.AnalyticsTracker

/** Flows bound to a screen. */
object ActivityFlows {
    /** The lifecycle events of [activity]; each time it comes to the front, a screen view goes to the analytics. */
    @JvmStatic
    fun forActivity(activity: ComponentActivity): Flow<Lifecycle.Event> = callbackFlow {
        val observer = LifecycleEventObserver { _, event -> trySend(event) }
        activity.lifecycle.addObserver(observer)
        awaitClose { activity.lifecycle.removeObserver(observer) }
    }.onEach {
        if (it == Lifecycle.Event.ON_RESUME) AnalyticsTracker(activity).trackScreenView(activity.javaClass.simpleName)
    }
}
