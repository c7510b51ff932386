/*
 * Tracks connectivity by registering one network callback at construction and turning its events
 * into NetworkState values. Every change goes through the state setter, which notifies
 * data-binding observers and publishes any non-null value to the subject, so both always see the
 * same value. The callback's methods are synchronized on the callback object. Its set of available
 * networks decides when losing a network counts as a disconnect.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.core.content.ContextCompat
import androidx.databinding.BaseObservable
import app.reactive.CallbackSubject

class NetworkMonitor (context: Context): BaseObservable() {
    private val appContext = context.applicationContext

    private val networkCallback: ConnectivityManager.NetworkCallback by lazy { NetworkCallbackImpl() }

    private val stateSubject = CallbackSubject<NetworkState>()

    var state: NetworkState? = null
        set(value) {
            field = value
            notifyPropertyChanged(4)
            value?.let { stateSubject.publish(it) }
        }

    fun isConnected(): Boolean {
        val connectivityManager = ContextCompat.getSystemService(appContext, ConnectivityManager::class.java)
        // Queries the system directly instead of reading state, so it answers before any callback
        // has fired; it returns false when the service or the active network is missing.
        return connectivityManager?.activeNetworkInfo?.isConnected ?: false
    }

    init {
        val connectivityManager = ContextCompat.getSystemService(appContext, ConnectivityManager::class.java)
        // Without the service, no callback is registered and state stays null.
        if (connectivityManager != null) {
            val request = NetworkRequest.Builder().build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    inner class NetworkCallbackImpl: ConnectivityManager.NetworkCallback() {

        /** The matching networks now up, so losing one of several leaves the state as it is. */
        private val networks = mutableSetOf<Network>()

        @Synchronized
        override fun onAvailable(network: Network) {
            networks.add(network)
            state = NetworkState.Connected(NetworkState.Connected.ConnectedReason.OTHER)
        }

        @Synchronized
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            val message = "onBlockedStatusChanged(), blocked: $blocked"
            // The blocked status sets the state directly and does not consult the set of available
            // networks.
            state =
                    if (!blocked) {
                        NetworkState.Connected(NetworkState.Connected.ConnectedReason.UNBLOCKED)
                    } else {
                        NetworkState.Disconnected(NetworkState.Disconnected.DisconnectedReason.BLOCKED)
                    }
        }

        @Synchronized
        override fun onLost(network: Network) {
            networks.remove(network)
            if (networks.isNotEmpty()) return
            state = NetworkState.Disconnected(NetworkState.Disconnected.DisconnectedReason.LOST)
        }

        @Synchronized
        override fun onUnavailable() {
            state = NetworkState.Disconnected(NetworkState.Disconnected.DisconnectedReason.UNAVAILABLE)
        }
    }

}
