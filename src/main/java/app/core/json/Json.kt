package app.core.json

import app.json.StringListTypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/** The text of the field [key], or null when it is missing or JSON null. */
fun JsonNode.getString(key: String): String? {
    val node = get(key)
    // A non-text value node reads as its text, e.g. the number 5 gives "5". JSON null gives null,
    // never the string "null".
    return if (node == null || node.isNull) null else node.asText()
}

/** Reads this JSON array of strings; null entries are dropped. */
fun String.fromJsonToList(): List<String> =
    ObjectMapper().readValue(this, StringListTypeReference()).orEmpty().filterNotNull()
