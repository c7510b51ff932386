package app.kgo.url

import android.net.Uri
import app.kgo.util.logError

/**
 * A [KgoUrl] that delegates to a [KgoUrlImpl] created from the given URL. Adding query
 * parameters replaces the delegate with one created from the extended URL; if that is not
 * possible, an error is logged and this object becomes its own delegate.
 */
internal class KgoUrl2CoreBrains(
    originalUrl: String,
    private val getAppUrl: () -> String,
    private val getBaseUrl: () -> String
) : KgoUrlAlias {
    /**
     * Null whenever the factory gives no instance for a URL; every getter below then falls back to
     * null, false or an empty collection.
     */
    private var delegate: KgoUrl?

    private fun createDelegate(url: String) =
            KgoUrlImpl.factory.create(url, getAppUrl, getBaseUrl)

    /**
     * Runs after the property initialisers, so getAppUrl and getBaseUrl are already set when the
     * factory reads them.
     */
    init {
        delegate = createDelegate(originalUrl)
    }

    override val url: String? get() = delegate?.url

    override val isBridge: Boolean get() = delegate?.isBridge ?: false

    override val scheme: String? get() = delegate?.scheme

    override val host: String? get() = delegate?.host

    override val isExternal: Boolean get() = delegate?.isExternal ?: false

    override val queryParams: Map<String, List<String>> get() = delegate?.queryParams ?: emptyMap()

    override val fragmentParams: Map<String, List<String>> get() = delegate?.fragmentParams ?: emptyMap()

    override val path: String? get() = delegate?.path

    override val module: String? get() = delegate?.module

    override val page: String? get() = delegate?.page

    override val uri: Uri? get() = delegate?.uri

    override val isHttp: Boolean get() = delegate?.isHttp ?: false

    override val fragment: String? get() = delegate?.fragment

    override val isSecure: Boolean get() = delegate?.isSecure ?: false

    override val pathSegments: List<String> get() = delegate?.pathSegments ?: emptyList()

    override val isAbsolute: Boolean get() = delegate?.isAbsolute ?: false

    override val query: String? get() = delegate?.query

    override val isRelative: Boolean get() = delegate?.isRelative ?: false

    override val baseUri: Uri? get() = delegate?.baseUri

    override val isKurogo: Boolean get() = delegate?.isKurogo ?: false

    override val encodedQuery: String? get() = delegate?.encodedQuery

    override fun getParam(key: String): String? = delegate?.getParam(key)

    override fun isType(otherType: String): Boolean = delegate?.isType(otherType) ?: false

    override fun hasParam(key: String): Boolean = delegate?.hasParam(key) ?: false

    fun addParam(key: String, value: String?) {
        // Starts from the current delegate's URI, so existing parameters are kept and this one is
        // appended. A repeated key adds another value rather than replacing the old one.
        delegate = delegate?.uri?.buildUpon()?.let { builder ->
            createDelegate(builder.appendQueryParameter(key, value).build().toString())
        } ?: run {
            // Reached when there is no delegate or it has no URI. The fallback then assigns this
            // object as its own delegate.
            logError("KgoUrl was not in a valid state before attempting to add param", null)
            this
        }
    }

    fun setParams(params: Map<String, List<String>>?) {
        // Despite the name, this appends every value of every key to the existing query and keeps
        // each key's list order. A null map rebuilds the delegate from the unchanged URI.
        delegate = delegate?.uri?.buildUpon()?.let { builder ->
            params?.forEach { (key, values) ->
                values.forEach { builder.appendQueryParameter(key, it) }
            }
            createDelegate(builder.build().toString())
        } ?: run {
            logError("KgoUrl was not in a valid state before attempting to set params", null)
            this
        }
    }

}
