package h.a.biometric

import android.content.SharedPreferences
import androidx.core.content.edit
import app.lock.AppLockProvider
import app.kgo.lock.AppLockRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object LoginPersistorImpl : LoginPersistor {
    private var initialized = false
    private lateinit var coroutineScope: CoroutineScope
    lateinit var getGlobalPreferences: () -> SharedPreferences
    private lateinit var getAppLockRepository: () -> AppLockProvider

    /**
     * Set up the required dependencies. This must be called before any methods are used.
     * Otherwise an exception will be thrown.
     */
    fun init(coroutineScope: CoroutineScope, getGlobalPreferences: () -> SharedPreferences, getAppLockRepository: () -> AppLockProvider) {
        // The flag is set before the fields, but none are used until init returns.
        initialized = true
        this.coroutineScope = coroutineScope
        this.getGlobalPreferences = getGlobalPreferences
        this.getAppLockRepository = getAppLockRepository
    }

    /**
     * One preference key per authority, e.g. "logout-token-main" for authority "main".
     */
    fun getLogoutTokenKey(authority: String) = "logout-token-%s".format(authority)

    /**
     * Throws if [init] has not been called yet.
     */
    fun checkInitialized() {
        if (!initialized) {
            throw Exception("Call init() first to initialize this object with dependencies")
        }
    }

    /**
     * Process a login result and invoke the [onUpdateComplete] callback when finished.
     */
    fun handleLoginResult(loginResult: LoginResult, onUpdateComplete: () -> Unit) {
        checkInitialized()
        val authority = loginResult.authority
        when (loginResult.action) {
            "login" -> {
                // A login stores the token under the authority's logout key, which
                // ExplicitLogoutCommand later reads as the logout url. A logout removes it. Other
                // types leave it unchanged.
                getGlobalPreferences().edit {
                    putString(getLogoutTokenKey(authority), loginResult.logoutTokenUrl)
                }
            }
            "logout" -> {
                getGlobalPreferences().edit {
                    remove(getLogoutTokenKey(authority))
                }
            }
        }

        // A missing, zero or negative timeout is treated as no lock, and removes the lock for this
        // authority.
        val timeout = loginResult.appLockTimeout?.takeIf { it > 0 }
        (getAppLockRepository() as AppLockRepository).let { appLockRepo ->
            if (timeout != null) {
                appLockRepo.getPreferences().edit {
                    putLong(appLockRepo.lockKey(authority), timeout)
                    // The authority is added to or removed from the locked set in the same edit as
                    // its timeout, which keeps the two consistent.
                    val lockedAuthorities = appLockRepo.authoritiesWithLock().apply { add(authority) }
                    putStringSet("app-lock-kgoAuthorities", lockedAuthorities)
                }
            } else {
                appLockRepo.getPreferences().edit {
                    remove(appLockRepo.lockKey(authority))
                    val lockedAuthorities = appLockRepo.authoritiesWithLock().apply { remove(authority) }
                    putStringSet("app-lock-kgoAuthorities", lockedAuthorities)
                }
            }
        }

        // If the flags indicate that the session data should be cleared, clear the cookies in a
        // coroutine before invoking the callback:
        loginResult.flags?.let { flags ->
            if (flags.contains("clearSessionData")) {
                // The callback runs only after cookies are cleared, and the early return stops it
                // from being called a second time.
                coroutineScope.launch {
                    clearCookies()
                    onUpdateComplete()
                }
                return
            }
        }
        onUpdateComplete()
    }
}
