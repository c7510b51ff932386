package app.kgo.url

import android.net.Uri
import android.net.UrlQuerySanitizer
import app.kgo.settings.Constants
import app.kgo.util.logError
import okhttp3.HttpUrl

/**
 * A representation of a KgoUrl
 */
class KgoUrlImpl private constructor(
        override val url: String,
        private val getAppUrl: () -> String?,
        private val getBaseUrl: () -> String?
) : KgoUrl {
    /**
     * Result of type detection; RangeTarget also carries a character range of the URI string and a
     * replacement path, which init splices in when the path is non-null.
     */
    sealed class UrlTarget(val type: String) {
        class SimpleTarget(type: String): UrlTarget(type)

        class RangeTarget(type: String, val pathRangeInUri: IntRange, val path: String?): UrlTarget(type)
    }

    /**
     * The URI after resolution, rewriting and splicing, still holding its parsed query; buildUri
     * replaces that query with one of the maps.
     */
    private var rawUri: Uri = Uri.EMPTY
    /**
     * Names from the query that had no "=", such as flag in ?flag&a=1. They are in no map, but
     * buildUri puts them back as a prefix and hasParam counts them.
     */
    private var nullParameterNames: List<String> = listOf()

    /**
     * Parameters without _kgourl_ or _kgologin_ in their names, plus any containing _kgourl_lat;
     * targetUri uses only these for target types.
     */
    private var passthroughParams = mapOf<String, List<String>>()
    override var primaryParams = mapOf<String, List<String>>(); private set
    override var queryParams = mapOf<String, List<String>>(); private set

    override var type: String = ""; private set
    override var navigationParent: String? = null ; private set

    init {
        // Factory.create catches this and returns null.
        if (url.isBlank()) {
            throw Exception("URI is blank")
        }

        var type: String? = null
        var navigationParent: String? = null

        val nullParameterNames = mutableListOf<String>()
        val primaryParams = mutableMapOf<String, MutableList<String>>()
        val passthroughParams = mutableMapOf<String, MutableList<String>>()
        val queryParams = mutableMapOf<String, MutableList<String>>()

        // normalizeScheme lowercases the scheme, so the "kgo" and scheme comparisons below match
        // any case.
        var uri = Uri.parse(url).normalizeScheme()

        //  Resolve relative urls
        val parsedUri = if (uri.isRelative) {
            getAppUrl()
                ?.let { HttpUrl.parse(it) }
                ?.let { it.resolve(url) }
                ?.let { Uri.parse(it.toString()) }
        } else { null }

        uri = parsedUri ?: uri

        val uriScheme = uri.scheme ?: throw Exception("Unable to determine scheme for URI: $uri")

        //  kgo:// URIs automatically resolve to their web equivalent
        if (uriScheme == "kgo") {
            val host = uri.host
            //  the host of a kgo:// URI is taken as its initial type
            type = host

            if (host != null && setOf("web", "api").contains(host)) {
                val pathSegments = uri.pathSegments
                val webUri = Uri.parse(getBaseUrl()).buildUpon()

                //  append all the path segments
                pathSegments.forEach { segment ->
                    webUri.appendPath(segment)
                }

                uri.encodedQuery?.takeIf { it.isNotEmpty() }?.let { encodedQuery ->
                    val sanitizer = createSanitizer(uri)

                    val noEqualsParams = mutableListOf<String>()

                    //  add params that don't have a "=" character
                    sanitizer.parameterList
                            .forEach { pair ->
                                val name = pair.mParameter
                                val value = pair.mValue

                                if (value == null) {
                                    //  add a param that doesn't have a "="
                                    noEqualsParams.add(name)
                                } else {
                                    //  add a value pair
                                    webUri.appendQueryParameter(name, value)
                                }
                            }

                    //  if there are params that don't have an "=" character
                    if (noEqualsParams.isNotEmpty()) {
                        // Valueless names go ahead of the valued query, joined by "&". For
                        // example, flag and id=3 give "flag&" + "id=3" = "flag&id=3".
                        val queryWithEquals = webUri.build().encodedQuery

                        val noEqualsParamsWithEquals = buildString {
                            noEqualsParams.forEachIndexed { index, param ->
                                append(Uri.encode(sanitizer.unescape(param)))

                                if (index < noEqualsParams.size - 1) {
                                    append("&")
                                } else if (!queryWithEquals.isNullOrEmpty()) {
                                    append("&")
                                }
                            }
                        }.ifEmpty { null }

                        //  Add the web query with the non-equals params
                        webUri.encodedQuery(
                                if (!queryWithEquals.isNullOrEmpty()) {
                                    noEqualsParamsWithEquals + queryWithEquals
                                } else {
                                    noEqualsParamsWithEquals
                                }
                        )
                    }
                }

                uri = webUri.build()
            }
        }

        //  grab the query parameters
        if (uri.isHierarchical) {
            // Opaque URIs such as mailto:x are skipped, so their maps end up holding only
            // _kgourl_type.
            uri.encodedQuery
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { encodedQuery ->
                        val sanitizer = createSanitizer(uri)

                        for (pair in sanitizer.parameterList.orEmpty()) {
                                    val name = pair.mParameter
                                    val value = pair.mValue

                                    if (value == null) {
                                        nullParameterNames.add(name)
                                    } else {
                                        // Because _kgourl_lat is excluded by substring match, any
                                        // name containing it goes to passthroughParams.
                                        if (listOf("_kgologin_", "_kgourl_").any { name.contains(it) }
                                                && !name.contains("_kgourl_lat")) {
                                            // containsAnyKey keeps only the first value of
                                            // _kgourl_type and _kgourl_navigationparent in the
                                            // map; other names gather distinct values.
                                            if (!primaryParams.containsAnyKey(name, "_kgourl_type", "_kgourl_navigationparent")) {
                                                primaryParams.addValue(name, value)
                                            }

                                            // The first _kgourl_type sets type only if no kgo host
                                            // already did, while navigationParent takes the last
                                            // _kgourl_navigationparent seen.
                                            if (type == null && name == "_kgourl_type") {
                                                type = value
                                            } else if (name == "_kgourl_navigationparent") {
                                                navigationParent = value
                                            }
                                        } else {
                                            passthroughParams.addValue(name, value)
                                        }

                                        if (!queryParams.containsAnyKey(name, "_kgourl_type", "_kgourl_navigationparent")) {
                                            queryParams.addValue(name, value)
                                        }
                                    }
                                }
                    }
        }

        // Detection runs only when neither a kgo host nor a _kgourl_type query parameter supplied
        // a type.
        if (type == null) {
            // Contact schemes map straight to a type, for example tel:123 to "phone"; every other
            // scheme goes to getUrlTarget.
            val urlTarget = when (uri.scheme) {
                "tel", "phone" -> "phone"
                "mailto", "email" -> "email"
                "sms" -> "sms"
                "webcal" -> "webcal"
                else -> null
            }?.let {
                UrlTarget.SimpleTarget(it)
            } ?: getUrlTarget(uri)
            type = urlTarget.type

            when (urlTarget) {
                is UrlTarget.RangeTarget -> {
                    try {
                        urlTarget.path?.let { path ->
                            uri = Uri.parse(uri.toString()
                                    .replaceRange(urlTarget.pathRangeInUri, path))
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                else -> {}
            }
        }

        //  kgo param type could be in url, or if not set, will add after determining target
        primaryParams.addValue("_kgourl_type", type)
        queryParams.addValue("_kgourl_type", type)

        //  Set our properties
        rawUri = uri
        this.type = type
        this.navigationParent = navigationParent
        this.nullParameterNames = nullParameterNames
        this.primaryParams = primaryParams
        this.passthroughParams = passthroughParams
        this.queryParams = queryParams
    }

    /**
     * For hierarchical URIs the existing query is cleared and refilled from paramMap; opaque URIs
     * keep their own query. Valueless names are then put in front, so names a and b with x=1 give
     * a&b&x=1, or a&b alone when there are no valued pairs.
     */
    private fun buildUri(uri: Uri, paramMap: Map<String, List<String>>): Uri =
            uri.normalizeScheme().buildUpon().also { uriBuilder ->
                if (!uri.isOpaque) {
                    uriBuilder.clearQuery()

                    paramMap
                            .forEach { (name, values) ->
                                values.forEach { value ->
                                    uriBuilder.appendQueryParameter(name, value)
                                }
                            }
                }

                if (nullParameterNames.isNotEmpty()) {
                    val queryWithEquals = uriBuilder
                            .build()
                            .encodedQuery
                            .takeIf { !it.isNullOrEmpty() }

                    val noEqualsParamsWithEquals = buildString {
                        nullParameterNames.forEachIndexed { index, param ->
                            append(Uri.encode(UrlQueryParser().unescape(param)))

                            if (index < nullParameterNames.size - 1) {
                                append("&")
                            } else if (queryWithEquals != null) {
                                append("&")
                            }
                        }
                    }.ifEmpty { null }

                    uriBuilder.encodedQuery(
                            if (queryWithEquals != null) {
                                noEqualsParamsWithEquals + queryWithEquals
                            } else {

                                noEqualsParamsWithEquals
                            }
                    )
                }
            }.build().normalizeScheme()

    /**
     * Valueless parameters return null here even though hasParam reports them.
     */
    override fun getQueryValue(key: String): String? = queryParams[key]?.firstOrNull()
    override val isIntent: Boolean get() = Uri.parse(uriString)?.scheme == "intent"

    //  Inspection
    override fun isType(otherType: String): Boolean = type == otherType
    /**
     * Keeps only the _kgourl_ and _kgologin_ parameters, plus valueless names.
     */
    override val primaryUrl: String get() = buildUri(rawUri, primaryParams).toString()
    override fun hasParam(key: String): Boolean =
            queryParams.containsKey(key) || nullParameterNames.contains(key)
    override val isExternal: Boolean get() = type == "external"
    override val scheme: String? get() = rawUri.scheme
    override val targetUrl: String get() = targetUri.toString()
    /**
     * rawUri is not rebuilt, so unlike uri it lacks the _kgourl_type added during parsing.
     */
    override val resolvedUrl: String get() = rawUri.toString()
    /**
     * Carries every valued parameter, including _kgourl_type.
     */
    override val uri: Uri? get() = buildUri(rawUri, queryParams)
    override val isContactType: Boolean get() = setOf("phone", "email", "sms").contains(type)
    override val host: String? get() = uri?.host
    /**
     * Checks the raw input string, plus the _kgologin_ parameter with or without a value.
     */
    override val requiresLogin: Boolean get() =
        url.contains(Constants.PLAIN_URL_NO_TABS) || hasParam("_kgologin_action")
    override val pathSegments: List<String> get() = uri?.pathSegments.orEmpty()
    override val isDownload: Boolean get() = hasParam("_kgourl_download")
    override val uriString: String get() = uri.toString()
    /**
     * Needs a non-empty value list for _kgourl_siteswitch and a type of exactly "app" or "site".
     */
    override val isSiteSwitch: Boolean get() =
            !primaryParams["_kgourl_siteswitch"].isNullOrEmpty()
                    && (isType("app") || isType("site"))

    /**
     * Target types get no _kgourl_ or _kgologin_ parameters, not even _kgourl_type.
     */
    override val targetUri: Uri get() = if (KgoUrl.targets.contains(type)) {
            buildUri(rawUri, passthroughParams)
        } else {
            buildUri(rawUri, queryParams)
        }

    override val isNativeApp: Boolean get() = type == "native_app"
    override val path: String? get() = uri?.path


    //  Creation behavior
    private fun createSanitizer(uri: Uri) = UrlQueryParser().apply {
        allowUnregisteredParamaters = true
        setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal())

        uri.encodedQuery?.let { parseQuery(it) }
    }

    /**
     * Skips duplicates, so a=1&a=1&a=2 stores [1, 2] under a.
     */
    private fun MutableMap<String, MutableList<String>>.addValue(name: String, value: String) {
        this.getOrPut(name) { mutableListOf() }
                .also { list ->
                    if (!list.contains(value)) {
                        list.add(value)
                    }
                }
    }

    /**
     * True only when name equals one of keys and the map already holds that key, meaning a repeat
     * of a first-value-only parameter.
     */
    private fun Map<String, List<String>>.containsAnyKey(name: String,
                                                       vararg keys: String): Boolean =
            keys.any { name == it && this.containsKey(it) }

    private fun getUrlTarget(uri: Uri): UrlTarget {
        val baseUrl = getBaseUrl()?.let { Uri.parse(it) }

        //  first we check if the host is the same and if hierarchy is the same
        if (uri.isHierarchical && baseUrl?.host == uri.host
                && baseUrl != null && baseUrl.pathSegments.filterIndexed { index, string ->
                    index <= uri.pathSegments.lastIndex && uri.pathSegments[index] != string
                }.isEmpty()) {
            return UrlTarget.SimpleTarget("web")
        }

        //  then we check if the host is the same
        val isAppUrl = try {
            // A null app URL makes Uri.parse throw, and that counts as a different host.
            Uri.parse(getAppUrl()).host == uri.host
        } catch (e: Throwable) {
            false
        }

        val range = when {
            // The range covers the nine characters of "/_current", from its first occurrence in
            // the string.
            isAppUrl && uri.pathSegments.lastOrNull() == "_current" -> {
                uri.toString().indexOf("/_current")
                        .let { start ->
                            start..(start + "_current".length)
                        }
            }
            else -> null
        }

        // Anything matching neither the base nor an app "_current" link is external.
        return range?.let { pathRange ->
            val path = try {
                Uri.parse(getBaseUrl()).path
            } catch (e: Throwable) {
                null
            }

            UrlTarget.RangeTarget("web", pathRange, path)
        } ?: UrlTarget.SimpleTarget("external")
    }

    companion object Factory {
        /**
         * Any exception from init, such as a blank input or an unresolved scheme, is logged and
         * becomes null.
         */
        fun create(url: String,
                   getAppUrl: () -> String?,
                   getBaseUrl: () -> String?
        ): KgoUrlImpl? {
            return try {
                KgoUrlImpl(
                        url,
                        getAppUrl,
                        getBaseUrl
                )
            } catch (e: Throwable) {
                logError(e.message ?: "Error creating KgoUrl", e)

                null
            }
        }
    }
}
