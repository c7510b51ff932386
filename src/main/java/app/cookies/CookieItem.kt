/*
 * Models one stored cookie as a lookup key (domain joined to path, plus cookie name) together with
 * the full header text it was built from. Items come from an OkHttp cookie via fromCookie, or from
 * storage via fromJson. toJson writes the same three string fields that fromJson reads back, so
 * the two round-trip.
 */
package app.cookies

import android.util.Log
import app.core.json.getString
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.Cookie

data class CookieItem(
    val domainAndPath: String,
    val name: String,
    val setCookieHeader: String
) {
    companion object {
        /**
         * Returns null instead of throwing when the text is not valid JSON or a field is missing,
         * so callers can skip bad entries; the cause is logged.
         */
        fun fromJson(json: String): CookieItem? {
            return try {
                val objectMapper = ObjectMapper()
                val jsonNode = objectMapper.readTree(json)
                val domainAndPath = jsonNode.getString("domainAndPath")
                val name = jsonNode.getString("name")
                val setCookieHeader = jsonNode.getString("setCookieHeader")
                // Any of the three fields coming back null rejects the whole item rather than
                // building one with partial data.
                if (domainAndPath == null || name == null || setCookieHeader == null) throw Exception("Null value when trying to create CookieItem")
                CookieItem(
                    domainAndPath,
                    name,
                    setCookieHeader
                )
            } catch (e: Throwable) {
                Log.e("CookieItem", "Error creating CookieItem from JSON", e)
                null
            }
        }

        fun fromCookie(cookie: Cookie): CookieItem {
            // Domain and path are joined with no separator, so domain "example.com" with path
            // "/api" gives key "example.com/api", and the default path "/" gives "example.com/".
            return CookieItem(
                domainAndPath = "${cookie.domain()}${cookie.path()}",
                name = cookie.name(),
                setCookieHeader = cookie.toString()
            )
        }
    }

    fun toJson(): String {
        val objectMapper = ObjectMapper()
        val objectNode = objectMapper.createObjectNode()
        objectNode.put("domainAndPath", domainAndPath)
        objectNode.put("name", name)
        objectNode.put("setCookieHeader", setCookieHeader)
        return objectMapper.writeValueAsString(objectNode)
    }

    // Items are identified by domain/path and name only; the header is not compared
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CookieItem

        if (domainAndPath != other.domainAndPath) return false
        if (name != other.name) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares, so items that are equal by key land in the
     * same hash bucket, which the set in CookieItemData depends on.
     */
    override fun hashCode(): Int {
        var result = domainAndPath.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

}
