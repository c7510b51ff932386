/*
 * Holds the collection of cookie items and finds the one stored for a URL and cookie name.
 * fromJson rebuilds the collection from a JSON list of per-item JSON strings. add and find lock on
 * the collection itself. A lookup tries the host root first, then longer and longer path prefixes.
 */
package app.cookies

import android.util.Log
import app.core.json.fromJsonToList
import okhttp3.HttpUrl

class CookieItemData(val items: MutableCollection<CookieItem>) {

    /**
     * mutableSetOf gives a LinkedHashSet, so insertion order is kept and items with the same key
     * are not duplicated.
     */
    constructor() : this(mutableSetOf())

    companion object {
        fun fromJson(json: String): CookieItemData? {
            return try {
                val itemJsonList = json.fromJsonToList()
                // Entries that fail to parse become null and are dropped, so one bad entry does
                // not discard the rest.
                val items = itemJsonList.mapNotNull { CookieItem.fromJson(it) }
                CookieItemData(
                    LinkedHashSet(items) // Preserve order
                )
            } catch (e: Throwable) {
                Log.e("CookieItemData", "Error creating CookieItemData from JSON", e)
                null
            }
        }
    }

    fun add(cookieItem: CookieItem) {
        // In a set, adding an item equal to an existing one leaves the old header in place.
        // That one is removed first, so the new header is kept.
        synchronized(items) { items.remove(cookieItem); items.add(cookieItem) }
    }

    fun find(url: HttpUrl, cookieName: String): CookieItem? {
        synchronized(items) {
            return findInCollection(items, url, cookieName)
        }
    }

    fun findInCollection(collection: Collection<CookieItem>, url: HttpUrl, cookieName: String): CookieItem? {
        // The root key is host plus "/", matching what fromCookie produces for a cookie whose path
        // is "/".
        var existingItem: CookieItem? = findMatch(collection, url.host() + "/", cookieName)
        if (existingItem == null) {
            // Try each path prefix, shortest first
            var path = ""
            for (segment in url.pathSegments()) {
                path = path + "/" + segment
                existingItem = findMatch(collection, "${url.host()}$path", cookieName)
                if (existingItem != null) break
            }
        }
        return existingItem
    }

    fun findMatch(collection: Collection<CookieItem>, domainAndPath: String, name: String): CookieItem? {
        return collection.firstOrNull { it.domainAndPath == domainAndPath && it.name == name }
    }

    /**
     * Equality is delegated to the collection, so two instances holding the same keys are equal
     * even if their headers differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CookieItemData

        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        return items.hashCode()
    }

}
