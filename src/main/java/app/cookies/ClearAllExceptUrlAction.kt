/*
 * Clears every cookie except all of one URL's cookies, then resumes the stored continuation.
 */
package app.cookies

import okhttp3.HttpUrl
import kotlin.coroutines.Continuation

internal class ClearAllExceptUrlAction(val continuation: Continuation<Unit>, private val url: HttpUrl) : () -> Unit {
    override fun invoke() {
        CookieManagerCookieJarAdapter.clearAllExceptUrl(url, KeepAllCookiesPredicate, ResumeContinuationAction(this))
    }
}
