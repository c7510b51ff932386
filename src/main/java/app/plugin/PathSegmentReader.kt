package app.plugin

import android.net.Uri
import app.url.UrlAlias
import app.url.UrlCreator

class PathSegmentReader(url: String?) {

    /**
     * A null url gives a null link and so a null segment.
     */
    val link: UrlAlias? = url?.let { UrlCreator.ContentLookup.parse(it) }

    val firstSegment: String? get() {
        return link?.url?.let(Uri::parse)?.let {
            // For a path such as /shop/item, the result is "shop"; an empty path gives null.
            if (it.pathSegments.size > 0) it.pathSegments[0] else null
        }
    }

}
