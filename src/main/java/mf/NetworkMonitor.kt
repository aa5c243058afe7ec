/*
 * Reports connectivity either as a one-off check through NetInfo or as a flow of per-network
 * changes from ConnectivityManager callbacks.
 */
package mf

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import utils.NetInfo

/** Watches the device's internet connection. */
object NetworkMonitor {
    /**
     * The callback in observe sends only Available, Losing and Lost.
     */
    enum class InternetState { Available, Losing, Lost, Unavailable }

    @JvmStatic
    fun isConnected(context: Context) = NetInfo.isOnline(context)

    /** Changes of the networks matching [request] (any network when null); null when they can't be watched. */
    @JvmStatic
    fun observe(context: Context, request: NetworkRequest?): Flow<Pair<Network, InternetState>>? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // The callback is registered only once the flow is collected. Each collector registers its
        // own.
        return callbackFlow {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { trySend(network to InternetState.Available) }
                override fun onLosing(network: Network, maxMsToLive: Int) { trySend(network to InternetState.Losing) }
                override fun onLost(network: Network) { trySend(network to InternetState.Lost) }
            }
            manager.registerNetworkCallback(request ?: NetworkRequest.Builder().build(), callback)
            // Keeps the flow open until collection is cancelled, then unregisters the callback.
            awaitClose { manager.unregisterNetworkCallback(callback) }
        }
    }
}
