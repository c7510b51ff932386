/*
 * Declares the contract for a parsed app link: the input string, its resolved form, a type and
 * navigation parent, two views of its query parameters, and URIs rebuilt from them. KgoUrlImpl
 * computes all of these from one parse made in its constructor.
 */
package app.kgo.url

import android.net.Uri

/**
 * A representation of a URL item
 */
interface KgoUrl {

    companion object UrlTypes {
        /**
         * When type is one of these, KgoUrlImpl.targetUri drops the _kgourl_ and _kgologin_
         * parameters and keeps only the others.
         */
        val targets = setOf(
                "external",
                "native_app",
                "native_plugin",
                "share",
                "email",
                "phone",
                "sms"
        )

        val scopes = setOf(
                "none",
                "site",
                "current",
                "module"
        )
    }

    val url: String
    /**
     * The url resolved as a web address: kgo://web|api/ onto the site, a relative one onto the app.
     */
    val resolvedUrl: String
    val primaryUrl: String
    val primaryParams: Map<String, List<String>>
    val queryParams: Map<String, List<String>>
    val type: String
    val path: String?
    val pathSegments: List<String>
    val scheme: String?
    val host: String?
    val isContactType: Boolean
    val targetUrl: String
    val targetUri: Uri
    val isExternal: Boolean
    val uri: Uri?
    val uriString: String
    val isDownload: Boolean
    val isNativeApp: Boolean
    val navigationParent: String?
    val requiresLogin: Boolean
    val isSiteSwitch: Boolean
    val isIntent: Boolean

    fun isType(otherType: String): Boolean

    fun getQueryValue(key: String): String?
    fun hasParam(key: String): Boolean
}
