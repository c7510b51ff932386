/*
 * Action that resumes its owner's continuation with Unit.
 */
package app.cookies

import kotlin.coroutines.resume

internal class ResumeContinuationAction(private val owner: ClearAllExceptUrlAction) : () -> Unit {
    override fun invoke() {
        owner.continuation.resume(Unit)
    }
}
