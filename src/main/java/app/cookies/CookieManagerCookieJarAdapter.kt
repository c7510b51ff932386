/*
 * Bridges OkHttp's cookie jar to the WebView CookieManager and mirrors each saved cookie into a
 * preferences-backed store so its full Set-Cookie header can be rebuilt later. Requests read only
 * name-value pairs back from CookieManager. Clearing runs in a global coroutine: removal is posted
 * to a looper thread, the store is wiped in its callback, then the optional onDone runs.
 * clearAllExcept snapshots the cookies to keep before clearing and re-adds them afterwards.
 */
package app.cookies

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import app.settings.KurogoSettings
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@Suppress("unused")
object CookieManagerCookieJarAdapter : CookieJar {

    /**
     * Looked up on every access instead of being cached in a field.
     */
    private val cookieManager: CookieManager get() = CookieManager.getInstance()
    private val cookieStore = CookieItemRepository { KurogoSettings.getGlobalPrefs() }
    private val scope = GlobalScope

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this) {
        addCookies(url, cookies)
        // Flushing right after adding writes the new cookies to persistent storage.
        cookieManager.flush()
    }

    fun addCookies(url: HttpUrl, cookies: List<Cookie>) = synchronized(this) {
        cookies.forEach {
            cookieManager.setCookie(url.toString(), it.toString())
            cookieStore.add(CookieItem.fromCookie(it))
        }
    }

    override fun loadForRequest(url: HttpUrl) = synchronized(this) {
        // A null string yields an empty list, and segments that fail to parse are dropped, so
        // "a=1; b=2" gives two cookies.
        cookieManager.getCookie(url.toString())
            ?.split(";")
            ?.mapNotNull { Cookie.parse(url, it) }
            .orEmpty()
    }

    fun runOnMainThread(action: () -> Unit) {
        // Uses the caller's looper when it has one and falls back to the main looper otherwise.
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
            action()
        }
    }

    @Synchronized
    fun clearAll(onDone: (() -> Unit)?) {
        scope.launch {
            clearAllCookies()
            onDone?.invoke()
        }
    }

    /**
     * Suspends until the removal callback has run, so the store is cleared only after
     * CookieManager.
     */
    suspend fun clearAllCookies() = suspendCoroutine<Unit> { cont ->
        runOnMainThread {
            cookieManager.removeAllCookies {
                cookieManager.flush()
                cookieStore.clear()
                cont.resume(Unit)
            }
        }
    }

    @Synchronized
    fun clearSession(onDone: (() -> Unit)?) {
        scope.launch {
            clearSessionCookies()
            onDone?.invoke()
        }
    }

    /**
     * Unlike clearAllCookies, this leaves cookieStore untouched.
     */
    suspend fun clearSessionCookies() = suspendCoroutine<Unit> { cont ->
        runOnMainThread {
            cookieManager.removeSessionCookies {
                cookieManager.flush()
                cont.resume(Unit)
            }
        }
    }

    fun removeSessionCookie() = synchronized(this) {
        cookieManager.removeSessionCookie()
    }

    fun clearAllExceptUrl(
        urlToCheck: HttpUrl,
        predicateCookiesToKeep: (cookieUrl: HttpUrl, cookie: Cookie) -> Boolean,
        onDone: (() -> Unit)?,
    ) = synchronized(this) {
        clearAllExcept(hashSetOf(urlToCheck), predicateCookiesToKeep, onDone)
    }

    fun clearAllExcept(
        urlsToCheck: Collection<HttpUrl>,
        predicateCookiesToKeep: (cookieUrl: HttpUrl, cookie: Cookie) -> Boolean,
        onDone: (() -> Unit)?,
    ) {
        synchronized(this) {
            // The snapshot is taken under the lock before clearing, because nothing is left to
            // read afterwards.
            val cookiesToKeep: List<Pair<HttpUrl, List<Cookie>>> = loadCookiesForUrls(urlsToCheck)
                .map { (k, v) -> k to v.filter { c -> predicateCookiesToKeep(k, c) } }

            // This work runs outside the lock, and onDone fires only after the kept cookies are
            // re-added.
            scope.launch {
                clearAllCookies()
                cookiesToKeep.forEach { (k, v) -> addCookies(k, v) }
                cookieManager.flush()
                onDone?.invoke()
            }
        }
    }

    // Rebuilds the cookies currently set for each URL from their stored copies.
    fun loadCookiesForUrls(urls: Collection<HttpUrl>): Map<HttpUrl, Collection<Cookie>> {
        // A name with no stored entry, or with a header that fails to parse, is dropped.
        return urls.associateWith { loadForRequest(it) }
            .mapValues { (u, cookies) ->
                cookies
                    .mapNotNull { cookieStore.find(u, it.name()) }
                    .mapNotNull { Cookie.parse(u, it.setCookieHeader) }
            }
    }

}
