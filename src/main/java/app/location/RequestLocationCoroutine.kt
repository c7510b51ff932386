@file:JvmName("RequestLocationCoroutine")

package app.location

import android.content.Context
import android.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits up to [timeoutMillis] for a location.
 *
 * The completion callback will return the location, or *null* if none arrived in time.
 */
suspend fun CoroutineScope.requestLocationCoroutine(
    context: Context,
    timeoutMillis: Long,
    onCompleteCallback: (location: Location?) -> Unit
) = onCompleteCallback.invoke(withTimeoutOrNull(timeoutMillis)
{
    // A timeout cancels this wait and the callback receives null; it is also null if the fetch
    // itself returns null.
    fetchLocationCoroutine(context)
})

/**
 * Runs [requestLocationCoroutine] in the global scope, for callers written in Java.
 */
fun launchRequestLocation(
    onCompleteCallback: (location: Location?) -> Unit,
    context: Context,
    timeoutMillis: Long
): Job = GlobalScope.launch {
    requestLocationCoroutine(context, timeoutMillis, onCompleteCallback)
}
