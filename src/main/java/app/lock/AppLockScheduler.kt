/*
 * Locks the app after it leaves the foreground. A lifecycle callback schedules a one-shot
 * LockTimerTask when the app goes to the background and cancels it when the app returns.
 * scheduledTask holds the single pending task, and the synchronized methods keep the timer
 * thread's lock call from overlapping scheduling or cancelling.
 */
package app.lock

import androidx.databinding.Observable
import app.kgo.lock.AppLockRepository
import app.valrolin.ActivityLifecycleMonitor
import java.util.Timer
import java.util.TimerTask

class AppLockScheduler(activityLifecycleMonitor: ActivityLifecycleMonitor, private val repository: AppLockRepository) {
    private val timer: Timer by lazy { Timer() }

    private var scheduledTask: TimerTask? = null

    init {
        activityLifecycleMonitor.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(
                sender: Observable,
                propertyId: Int,
            ) {
                // Only property id 7 drives scheduling; changes to any other property are ignored.
                if (propertyId == 7) {
                    if (activityLifecycleMonitor.isActivityInForeground) {
                        cancelAutoLock()
                    } else {
                        scheduleAutoLock()
                    }
                }
            }
        })
    }

    @Synchronized
    fun lock() {
        repository.applyLockState(repository.lockedState())
        cancelAutoLock()
    }

    @Synchronized
    fun scheduleAutoLock() {
        // a task still pending is replaced, so only the latest one can lock the app
        scheduledTask?.cancel()
        // A null delay from the repository schedules nothing, so the app is not auto-locked.
        repository.getAutoLockDelay()?.let { futureTime ->
            LockTimerTask(this).apply {
                scheduledTask = this
                timer.schedule(this, futureTime)
            }
        }
    }

    @Synchronized
    fun cancelAutoLock() {
        scheduledTask?.cancel()
        scheduledTask = null
    }
}
