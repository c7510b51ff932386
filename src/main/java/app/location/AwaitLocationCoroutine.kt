package app.location

import android.content.Context
import android.location.Location
import h.a.site.LocationTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Returns a location once one is reported; on cancellation it suspends no further.
 */
suspend fun CoroutineScope.awaitLocationCoroutine(context: Context): Location? {
    /**
         * Suspends until the location manager reports a location, which resumes the coroutine
         * while this scope is still active.
         */
        return suspendCancellableCoroutine { continuation ->
            LocationTracker.getInstance().requestLocation(context, LocationCallback(continuation, this))
        }
    }
