package app.json

import com.fasterxml.jackson.core.type.TypeReference

/**
 * Jackson type reference for a list of strings.
 */
class StringListTypeReference : TypeReference<List<String?>?>()
