/*
 * Builds KgoUrlAlias objects from a string or from an incoming Intent, passing each the two URL
 * provider functions. Callers must assign both providers before any create call. Intent-based
 * creation marks the result as internal when the link lacks its own type or navigation parent.
 */
package app.kgo.url

import android.content.Intent

/**
 * Manages creation of KgoUrl objects
 */
object KgoUrlCreator {
    lateinit var getAppUrl: () -> String
    lateinit var getBaseUrl: () -> String

    /**
     * Both create functions call this first, so an unassigned provider fails here with one
     * message.
     */
    fun ensureInitialized() {
        if (!::getAppUrl.isInitialized || !::getBaseUrl.isInitialized) {
            throw Exception("KgoUrlCreator.init() must be called before calling create()")
        }
    }

    fun create(url: String?): KgoUrlAlias? {
        ensureInitialized()
        return url?.let {
            val appProvider = getAppUrl
            val baseProvider = getBaseUrl
            MutableKgoUrl(it, appProvider, baseProvider)
        }
    }

    fun createFromIntent(intent: Intent): KgoUrlAlias? {
        ensureInitialized()
        // Yields null when the intent has no action or no data.
        return intent.action?.let {
            val data = intent.data
            if (data != null) {
                create(data.toString())?.also { kgoUrl ->
                    if (!kgoUrl.hasParam("_kgourl_type")) {
                        (kgoUrl as MutableKgoUrl).addQueryParam("_kgourl_type", "internal")
                    }

                    val navParent = kgoUrl.primaryParams["_kgourl_navigationparent"]?.firstOrNull()
                    // A missing, empty or "current" parent becomes "internal"; any other value is
                    // kept.
                    if (navParent.isNullOrEmpty() || navParent == "current") {
                        (kgoUrl as MutableKgoUrl).addQueryParam("_kgourl_navigationparent", "internal")
                    }
                }
            } else {
                null
            }
        }
    }
}
