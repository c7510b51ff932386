package app.kgo.url

import android.net.UrlQuerySanitizer
import app.kgo.util.nullIfEmpty
import java.net.URLDecoder
import java.util.StringTokenizer
import java.util.regex.Pattern

/**
 * An `UrlQuerySanitizer` that splits the query string into its key value pairs itself and
 * decodes runs of percent encoded bytes as UTF-8.
 */
public class UrlQueryParser : UrlQuerySanitizer() {

    /**
     * Capturing a structured copy of the provided query string requires us to split the
     * query string into its key value pairs, and feed them to the parser one at a time.
     */
    public override fun parseQuery(query: String) {
        // Clears earlier results, so parsing a second query does not merge with the first.
        clear()
        // StringTokenizer skips runs of '&', so "a=1&&b=2" yields only two tokens.
        val paramTokens = StringTokenizer(query, "&")
        while (paramTokens.hasMoreElements()) {
            val paramToken = paramTokens.nextToken()
            if (!paramToken.isEmpty()) {
                // Only the first '=' splits the pair, so "a=b=c" gives name "a" and value "b=c".
                val equalsIndex = paramToken.indexOf('=')
                if (equalsIndex < 0) {
                    // no equal sign, the whole token is a name without a value
                    // A bare name is stored with a null value, which is different from "a=" and
                    // its empty value.
                    addSanitizedEntry(unescape(paramToken), null)
                } else {
                    val name = paramToken.substring(0, equalsIndex)
                    val value = paramToken.substring(equalsIndex + 1)
                    parseEntry(name, value)
                }
            }
        }
    }

    /**
     * This includes decoding `+` symbols as well as percent encoded characters; consecutive
     * percent escapes are decoded together as UTF-8.
     */
    override fun unescape(string: String): String {
        // Fast path: a string with no '+' or '%' is returned as it is, without a copy.
        val firstEscape = Pattern.compile("[+%]").matcher(string)
        if (!firstEscape.find()) {
            return string
        }
        var idx = firstEscape.start()
        val length = string.length
        val sb = StringBuilder(length)
        sb.append(string.substring(0, idx))
        var c: String
        while (idx < length) {
            c = string[idx].toString()
            when (c) {
                "+" -> c = " "
                "%" -> {
                    // Needs at least two characters after the '%'. A trailing "%4" or "%" fails
                    // this check and is copied literally.
                    if (idx + 2 < length) {
                        // handle standard %XX characters (e.g. %20 for space)
                        val tail = string.substring(idx)
                        var encodedValue = ""
                        // Gathers consecutive %XX triplets so that multi-byte UTF-8 sequences
                        // decode as one character. For example, "%C3%A9" becomes "é", whereas
                        // decoding each byte alone would not give that character.
                        for (check in 0..tail.length step 3) {
                            if (check + 2 >= tail.length || tail[check] != '%') {
                                break
                            }
                            val high = tail[check + 1]
                            val low = tail[check + 2]
                            // A non-hex pair ends the run. If it is the first pair, the '%' is
                            // kept literally, as in "%zz".
                            if (!isHexDigit(high) || !isHexDigit(low)) {
                                break
                            }
                            encodedValue = encodedValue + "%" + high + low
                        }
                        val unescapedString = encodedValue.nullIfEmpty()
                        if (unescapedString != null) {
                            c = URLDecoder.decode(unescapedString, "UTF-8")
                            // Skips the rest of the consumed escapes. The increment below then
                            // moves past the last one. For example, a run of 6 characters advances
                            // idx by 5 here and then by 1.
                            idx += unescapedString.length - 1
                        } else {
                            // treat percent sign literally
                            c = "%"
                        }
                    }
                }
            }
            sb.append(c)
            idx++
        }
        return sb.toString()
    }

}
