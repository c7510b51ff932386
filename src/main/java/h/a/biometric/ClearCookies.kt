package h.a.biometric

import app.cookies.CookieManagerCookieJarAdapter

/**
 * Clears the session data: every cookie of the WebView's cookie manager, which the HTTP client's
 * cookie jar reads and writes, and the jar's stored copies. Returns once they are gone.
 * HttpClient.clearCookies() does the same without waiting (CookieManagerCookieJarAdapter.clearAll).
 */
suspend fun clearCookies() {
    // This is a suspend function, so callers must run it from a coroutine.
    CookieManagerCookieJarAdapter.clearAllCookies()
}
