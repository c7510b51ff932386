package app.lock

import androidx.databinding.Observable

/**
 * Observable source of the app lock state.
 */
interface AppLockProvider : Observable {
    /**
     * Result of an app lock check.
     *
     * @property isLocked Whether the app is currently locked
     * @property kgoAuthorities Authorities attached to the result
     */
    data class AppLockResult(
        val isLocked: Boolean,
        val kgoAuthorities: List<String>,
    )
}
