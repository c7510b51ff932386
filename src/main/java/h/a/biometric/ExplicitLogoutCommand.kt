/*
 * Signs the user out of several authorities at once and, for a ModuleActivity, opens the resulting
 * logout url. For each authority it reads a stored logout API url from the persistor's global
 * preferences and fetches it over HTTP. The parsed LoginResult is handed to the persistor before
 * the coroutine resumes with its trimmed return url. Return urls are gathered into a shared map,
 * and the url of the latest authority in list order wins. If none comes back, cookies are cleared
 * and the root server url is used instead.
 */
package h.a.biometric

import android.app.Activity
import android.util.Log
import app.auth.HttpClient
import app.navigation.UrlRouter
import app.settings.KurogoSettings
import app.kgo.url.KgoUrlAlias
import app.kgo.url.KgoUrlCreator
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import welbemex.kurogo.activity.ModuleActivity

class ExplicitLogoutCommand() {
    /**
     * Sign out from the given authorities. A [ModuleActivity] is then routed to the resulting url.
     */
    suspend fun signOut(activity: Activity, kgoAuthorities: List<String>) {
        // Only a ModuleActivity gets routed; for any other activity the logout still runs but its
        // url is discarded.
        if (activity is ModuleActivity) {
            signOut(activity, kgoAuthorities)
        } else {
            signOut(kgoAuthorities)
        }
    }

    private suspend fun signOut(moduleActivity: ModuleActivity, kgoAuthorities: List<String>) {
        // Routing is skipped when KgoUrlCreator.create yields null.
        signOut(kgoAuthorities)?.let { logoutUrl -> UrlRouter.openUrl(moduleActivity, logoutUrl) }
    }

    /**
     * Sign out from multiple authorities in parallel. Failures are logged per authority.
     *
     * @return the url from the last authority that returned one, or else the root server's url
     */
    private suspend fun signOut(kgoAuthorities: List<String>): KgoUrlAlias? = coroutineScope {
        // call and wait for signOutAndAddReturnUrlToMap on all authorities (in parallel):
        val authorityToReturnUrl = mutableMapOf<String, String>()
        // Each per-authority failure is caught inside signOutAndAddReturnUrlToMap, so one failing
        // authority does not cancel the others before awaitAll returns.
        kgoAuthorities.map { authority -> async { signOutAndAddReturnUrlToMap(authority, authorityToReturnUrl) } }
                .awaitAll()

        // return last return url found for the authorities (or rootserver):
        val lastReturnUrl = findLastMappedValue(kgoAuthorities, authorityToReturnUrl)
        // Cookies are cleared here only when no authority produced a return url.
        if (lastReturnUrl == null) {
            clearCookies()
        }
        return@coroutineScope KgoUrlCreator.create(lastReturnUrl ?: KurogoSettings.getRootServer())
    }

    /**
     * Authorities whose fetch returns null or throws are left out of the map, so
     * findLastMappedValue skips them.
     */
    private suspend fun signOutAndAddReturnUrlToMap(authority: String, authorityToReturnUrl: MutableMap<String, String>) {
        try {
            val returnUrl = fetchLogoutUrl(authority)
            returnUrl?.let { authorityToReturnUrl[authority] = returnUrl }
        } catch (e: Throwable) {
            // This also catches a missing stored url, a non-successful response and an
            // uninitialized persistor, all of which throw inside fetchLogoutUrl.
            Log.e("ExplicitLogoutCommand", "Error signing out from authority $authority", e)
        }
    }

    /**
     * Turns the OkHttp callback into a suspension: the continuation is resumed exactly once,
     * either by LogoutApiCallback or by the exception below.
     */
    private suspend fun fetchLogoutUrl(kgoAuthority: String) = suspendCoroutine<String?> { continuation ->
        val logoutApiUrl = getStoredLogoutUrl(kgoAuthority)
        if (logoutApiUrl != null) {
            HttpClient.fetch(logoutApiUrl, LogoutApiCallback(continuation, this, kgoAuthority))
        } else {
            continuation.resumeWithException(Exception("Error getting logout API URL for authority " +
                                                               kgoAuthority))
        }
    }

    /**
     * Yields null when no token key is stored for the authority or when the stored value cannot be
     * turned into a url.
     */
    private fun getStoredLogoutUrl(kgoAuthority: String) =
            (LoginPersistor.getPersistor() as LoginPersistorImpl).run {
                checkInitialized()
                getGlobalPreferences().getString(getLogoutTokenKey(kgoAuthority), null)
            }?.let { KgoUrlCreator.create(it)?.url }

    private class LogoutApiCallback(
            private val continuation: Continuation<String?>,
            private val command: ExplicitLogoutCommand,
            authority: String) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // `use` closes the response. A non-successful status gives null, which leads to the
            // exception below.
            val responseText = response.use { command.readResponseBody(it) }
            if (responseText != null) {
                val loginResult = LoginResult(responseText)
                val persistor = LoginPersistor.getPersistor() as LoginPersistorImpl
                // Resuming is deferred until the persistor has stored or removed the logout token,
                // which may happen after cookies are cleared asynchronously.
                persistor.handleLoginResult(loginResult) {
                    // run this after the login result has been handled:
                    continuation.resume(command.getTrimmedValue(loginResult))
                }
            } else {
                continuation.resumeWithException(Exception("No response body"))
            }
        }
    }

    private fun readResponseBody(response: Response): String? =
            if (response.isSuccessful) response.body()?.string() else null

    private fun getTrimmedValue(loginResult: LoginResult?) = loginResult?.returnUrl?.trim()

    private fun findLastMappedValue(keys: List<String>, map: Map<String, String>): String? {
        // Scans from the end, so keys [a, b, c] with urls for a and c return c's url.
        for (key in keys.reversedIfNotTiny()) if (map.containsKey(key)) return map[key]
        return null
    }

    private companion object {
        /**
         * Lists of size 0 or 1 are copied unchanged, since reversing them changes nothing.
         */
        private fun <T> List<T>.reversedIfNotTiny() = if (size > 1) reversed() else toList()
    }
}
