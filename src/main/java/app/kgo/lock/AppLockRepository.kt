package app.kgo.lock

import android.content.SharedPreferences
import androidx.databinding.BaseObservable
import app.lock.AppLockProvider
import app.state.ObservableProperty

/**
 * The app lock's settings and state. [preferences] keeps, per authority that asked for a lock, its
 * inactivity timeout in milliseconds (under [lockKey]), and the set of those authorities (under
 * "app-lock-kgoAuthorities"); LoginPersistorImpl writes both from each login result. The lock
 * state itself lives in memory; each change raises property 6.
 */
class AppLockRepository(private val preferences: SharedPreferences) : BaseObservable(), AppLockProvider {

    /**
     * Starts unlocked with no authorities, until a lock state is applied.
     */
    private var state: AppLockProvider.AppLockResult by ObservableProperty(6, AppLockProvider.AppLockResult(false, emptyList()), null)

    fun getPreferences(): SharedPreferences = preferences

    /**
     * e.g. authority "abc" gives "app-lock-timeout-abc".
     */
    fun lockKey(authority: String) = "app-lock-timeout-%s".format(authority)

    /**
     * A copy that the caller may change (the set SharedPreferences hands out must not be changed).
     */
    fun authoritiesWithLock(): MutableSet<String> =
        preferences.getStringSet("app-lock-kgoAuthorities", null)?.toMutableSet() ?: mutableSetOf()

    /**
     * The shortest timeout of the authorities with a lock, in milliseconds, or null when none has one.
     */
    fun getAutoLockDelay(): Long? =
        authoritiesWithLock().mapNotNull { authority -> preferences.getLong(lockKey(authority), 0L).takeIf { it > 0 } }.minOrNull()

    /**
     * The state the app goes into when the lock engages: locked for every authority with a lock.
     */
    fun lockedState(): AppLockProvider.AppLockResult {
        // Sorted so that the same set of authorities always gives an equal list, whatever order
        // the set yields.
        val authorities = authoritiesWithLock().sorted()
        // An empty set gives unlocked: when no authority asked for a lock, engaging the lock locks
        // nothing.
        return AppLockProvider.AppLockResult(authorities.isNotEmpty(), authorities)
    }

    /**
     * Reached from the lock timer's thread and from the main thread.
     */
    @Synchronized
    fun applyLockState(newState: AppLockProvider.AppLockResult) {
        // Shares its lock with currentState, so a reader on another thread never gets a state that
        // is half set.
        state = newState
    }

    @Synchronized
    override fun currentState(): AppLockProvider.AppLockResult = state

    override fun markUnlocked() {
        // Goes through applyLockState so it takes the same lock.
        applyLockState(AppLockProvider.AppLockResult(false, emptyList()))
    }
}
