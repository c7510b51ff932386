/*
 * Bridges a location listener to a suspended coroutine: a reported location resumes the waiting
 * continuation.
 */
package app.location

import android.location.Location
import com.google.android.gms.location.LocationListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.coroutines.resume

class LocationCallback(
    private val continuation: CancellableContinuation<Location?>,
    private val scope: CoroutineScope
) : LocationListener
{
    override fun onLocationChanged(location: Location) {
        // Skips resuming after the scope is cancelled, for example by a timeout.
        if (scope.isActive) {
            continuation.resume(location)
        }
    }
}
