package app.lock

import androidx.databinding.Observable

/**
 * Observable source of the app lock state.
 */
interface AppLockProvider : Observable {
    /**
     * Result of an app lock check.
     *
     * @property enabled Whether the app is currently locked
     * @property lockedItems Authorities attached to the result
     */
    data class AppLockResult(
        val enabled: Boolean,
        val lockedItems: List<String>,
    )

    /**
     * The lock state now.
     */
    fun currentState(): AppLockResult

    /**
     * Takes the lock off.
     */
    fun markUnlocked()
}
