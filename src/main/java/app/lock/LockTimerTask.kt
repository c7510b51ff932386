/*
 * Timer task that locks the app through its scheduler when run.
 */
package app.lock

import java.util.TimerTask

internal class LockTimerTask(private val scheduler: AppLockScheduler) : TimerTask() {
    override fun run() {
        scheduler.lock()
    }
}
