/*
 * Builds the aliased form of a URL and returns its first path segment, or null when any step
 * yields nothing.
 */
package app.plugin

import android.net.Uri
import app.kgo.url.KgoUrlAlias
import app.kgo.url.KgoUrlCreator

class PathSegmentReader(url: String?) {

    @JvmField val link: KgoUrlAlias? = url?.let { KgoUrlCreator.create(it) }

    fun firstSegment(): String? {
        return link?.url?.let(Uri::parse)?.let {
            if (it.pathSegments.size > 0) it.pathSegments[0] else null
        }
    }

}
