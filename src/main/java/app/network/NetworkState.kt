/*
 * A closed set of connectivity states, each tagged with an enum reason, so a when expression over
 * them needs no else branch.
 */
package app.network

sealed class NetworkState {
    data class Connected(val reason: ConnectedReason): NetworkState() {
        enum class ConnectedReason {
            UNBLOCKED, OTHER
        }
    }

    data class Disconnected(val reason: DisconnectedReason): NetworkState() {
        enum class DisconnectedReason {
            BLOCKED, LOST, UNAVAILABLE
        }
    }
}
