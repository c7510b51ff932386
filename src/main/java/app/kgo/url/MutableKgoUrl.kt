package app.kgo.url

import android.net.Uri
import app.kgo.util.logError

/**
 * A [KgoUrl] that delegates to a [KgoUrlImpl] created from the given URL. Adding query
 * parameters replaces the delegate with one created from the extended URL; if that is not
 * possible, an error is logged and the object is left without a delegate.
 */
class MutableKgoUrl(
    private val originalUrl: String,
    private val getAppUrl: () -> String,
    private val getBaseUrl: () -> String
) : KgoUrlAlias {
    /**
     * Null whenever the factory gives no instance for a URL; every getter below then falls back to
     * null, false or an empty collection.
     */
    private var delegate: KgoUrl?

    private fun createDelegate(url: String) =
            KgoUrlImpl.Factory.create(url, getAppUrl, getBaseUrl)

    /**
     * Runs after the property initialisers, so getAppUrl and getBaseUrl are already set when the
     * factory reads them.
     */
    init {
        delegate = createDelegate(originalUrl)
    }

    /**
     * Falls back to the URL as first given. After a failed add this means the added parameters are
     * not included.
     */
    override val url: String get() = delegate?.url ?: originalUrl

    override val resolvedUrl: String get() = delegate?.resolvedUrl ?: originalUrl

    /**
     * Without a delegate, the non-null getters give empty values rather than null.
     */
    override val primaryUrl: String get() = delegate?.primaryUrl ?: ""

    override val primaryParams: Map<String, List<String>> get() = delegate?.primaryParams ?: emptyMap()

    override val queryParams: Map<String, List<String>> get() = delegate?.queryParams ?: emptyMap()

    override val type: String get() = delegate?.type ?: ""

    override val path: String? get() = delegate?.path

    override val pathSegments: List<String> get() = delegate?.pathSegments ?: emptyList()

    override val scheme: String? get() = delegate?.scheme

    override val host: String? get() = delegate?.host

    override val isContactType: Boolean get() = delegate?.isContactType ?: false

    override val targetUrl: String get() = delegate?.targetUrl ?: ""

    /**
     * Uri.EMPTY rather than null, because the property is declared non-null.
     */
    override val targetUri: Uri get() = delegate?.targetUri ?: Uri.EMPTY

    override val isExternal: Boolean get() = delegate?.isExternal ?: false

    override val uri: Uri? get() = delegate?.uri

    override val uriString: String get() = delegate?.uriString ?: ""

    override val isDownload: Boolean get() = delegate?.isDownload ?: false

    override val isNativeApp: Boolean get() = delegate?.isNativeApp ?: false

    override val navigationParent: String? get() = delegate?.navigationParent

    override val requiresLogin: Boolean get() = delegate?.requiresLogin ?: false

    override val isSiteSwitch: Boolean get() = delegate?.isSiteSwitch ?: false

    override val isIntent: Boolean get() = delegate?.isIntent ?: false

    override fun getQueryValue(key: String): String? = delegate?.getQueryValue(key)

    override fun isType(otherType: String): Boolean = delegate?.isType(otherType) ?: false

    override fun hasParam(key: String): Boolean = delegate?.hasParam(key) ?: false

    /**
     * Each call parses the whole URL again. To add several parameters, addQueryParams does it with
     * one parse.
     */
    fun addQueryParam(key: String, value: String?) {
        // Starts from the current delegate's URI, so existing parameters are kept and this one is
        // appended. A repeated key adds another value rather than replacing the old one.
        delegate = delegate?.uri?.buildUpon()?.let { builder ->
            createDelegate(builder.appendQueryParameter(key, value).build().toString())
        } ?: run {
            // Reached when there is no delegate or it has no URI; the object stays without one.
            logError("KgoUrl was not in a valid state before attempting to add param", null)
            // Once the delegate is null, every later add also ends here, because there is no URI
            // to start from.
            null
        }
    }

    /**
     * An empty map or an empty value list adds nothing, but the delegate is still rebuilt.
     */
    fun addQueryParams(params: Map<String, List<String>>?) {
        // Appends every value of every key to the existing query and keeps each key's list order.
        // A null map rebuilds the delegate from the unchanged URI.
        delegate = delegate?.uri?.buildUpon()?.let { builder ->
            params?.forEach { (key, values) ->
                values.forEach { builder.appendQueryParameter(key, it) }
            }
            // One new delegate holds all the added parameters.
            createDelegate(builder.build().toString())
        } ?: run {
            logError("KgoUrl was not in a valid state before attempting to set params", null)
            null
        }
    }

}
