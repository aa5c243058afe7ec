package broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quarinex.scanner.MainApp

/**
 * Registers receivers either for this process only (global = false, LocalBroadcastManager) or for the app's own
 * system broadcasts (global = true, which also reach it from the classification service's process).
 */
object BroadcastRegistry {
    private val globalReceivers = mutableSetOf<BroadcastReceiver>()

    @Synchronized
    fun register(receiver: BroadcastReceiver, filter: IntentFilter, global: Boolean) {
        val context = MainApp.getAppContext()
        if (global) {
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            globalReceivers.add(receiver)
        } else {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        }
    }

    @Synchronized
    fun unregister(receiver: BroadcastReceiver) {
        val context = MainApp.getAppContext()
        if (globalReceivers.remove(receiver)) {
            context.unregisterReceiver(receiver)
        } else {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }
    }
}
