/*
 * Keeps cookie items in memory and mirrors them to SharedPreferences. Data is loaded once at
 * construction, and every add or clear rewrites the whole list.
 */
package app.cookies

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.HttpUrl

class CookieItemRepository(val getSharedPreferences: () -> SharedPreferences) {

    /**
     * Falls back to an empty collection if nothing is saved or the saved text cannot be parsed.
     */
    val items: CookieItemData =
        getSharedPreferences().getString("cookie_item_repository_data", null)
            ?.let { CookieItemData.fromJson(it) } ?: CookieItemData()

    @Synchronized
    fun add(cookieItem: CookieItem) {
        items.add(cookieItem)
        save()
    }

    fun save() {
        val preferences = getSharedPreferences()
        val editor = preferences.edit()
        // Stored as a JSON array of strings, each string being one item's JSON, which is the shape
        // CookieItemData.fromJson reads.
        editor.putString(
                "cookie_item_repository_data",
                ObjectMapper().writeValueAsString(items.items.map { it.toJson() })
        )
        // apply commits in memory at once and writes to disk in the background.
        editor.apply()
    }

    @Synchronized
    fun find(url: HttpUrl, cookieName: String): CookieItem? = items.find(url, cookieName)

    @Synchronized
    fun clear() {
        items.items.clear()
        save()
    }
}
