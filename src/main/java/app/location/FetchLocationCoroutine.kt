/*
 * Gives awaitLocationCoroutine a fresh child scope, whose activity LocationCallback later checks.
 */
package app.location

import android.content.Context
import android.location.Location
import kotlinx.coroutines.coroutineScope

suspend fun fetchLocationCoroutine(context: Context): Location? = coroutineScope {
    awaitLocationCoroutine(context)
}
