package app.valrolin

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.BaseObservable
import app.state.ObservableProperty
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

class ActivityLifecycleMonitor: BaseObservable(), Application.ActivityLifecycleCallbacks {

    private var startedCount: Int = 0

    var isActivityInForeground: Boolean by ObservableProperty(7, false, null)

    var currentActivity: AppCompatActivity? by ObservableProperty(2, null, null)

    private var pendingActivity: CompletableDeferred<AppCompatActivity>? = null

    fun updateActivity(activity: Activity) {
        // Finishing or destroyed activities and any activity that is not an AppCompatActivity are
        // ignored, leaving the current one unchanged.
        val safeActivity = activity.takeIf { !it.isFinishing && !it.isDestroyed } as? AppCompatActivity
                ?: return

        currentActivity = safeActivity
        // Resumes a caller suspended in getActivity. A deferred that has already completed ignores
        // later values, so it is dropped: a later wait with no current activity waits anew.
        pendingActivity?.complete(safeActivity)
        pendingActivity = null
    }

    @Synchronized
    fun onStartedCountChanged(newStartedCount: Int) {
        val prev = startedCount
        startedCount = newStartedCount

        // Bindings are notified only when the count actually changes.
        if (prev != newStartedCount) {
            notifyPropertyChanged(3)
        }

        // The foreground flag follows the started count, so it is true while at least one activity
        // is between started and stopped.
        isActivityInForeground = newStartedCount > 0
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        updateActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        updateActivity(activity)
        onStartedCountChanged(startedCount + 1)
    }

    override fun onActivityResumed(activity: Activity) {
        updateActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        clearActivity(activity)
        onStartedCountChanged(startedCount - 1)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        clearActivity(activity)
    }

    // Only drops the reference when it still points at the given activity
    @Synchronized
    fun clearActivity(activity: Activity) {
        if (currentActivity == activity) {
            currentActivity = null
        }
    }

    // Waits for an activity to become available when none is current
    suspend fun getActivity(): AppCompatActivity = coroutineScope {
        // Returns the current activity if there is one. Otherwise it awaits the pending deferred,
        // or creates and stores a new one that updateActivity completes.
        currentActivity ?: pendingActivity?.await() ?: CompletableDeferred<AppCompatActivity>()
                .also { pendingActivity = it }.await()
    }

}
