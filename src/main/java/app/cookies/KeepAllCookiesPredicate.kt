/*
 * Cookie-keeping predicate that accepts every cookie for every URL.
 */
package app.cookies

import okhttp3.Cookie
import okhttp3.HttpUrl

internal object KeepAllCookiesPredicate : (HttpUrl, Cookie) -> Boolean {
    override fun invoke(url: HttpUrl, cookie: Cookie) = true
}
