/*
 * Parses a JSON object and publishes its top-level fields to the subject as one map, with each
 * value converted to text.
 */
package app.actions

import app.reactive.StateSubject
import com.fasterxml.jackson.databind.ObjectMapper

class ActionsDispatcher(private val event: StateSubject<Map<String, String>> ){

    fun dispatchActions(actionsJson: String) {
        val rootNode = ObjectMapper().readTree(actionsJson)

        val actionsMap = rootNode.fields().asSequence().map { it.key to it.value.asText() }.toMap()

        event.publish(actionsMap)
    }

}
