/*
 * Shows the app-lock challenge each time one of the app's activities comes to the foreground while
 * the lock is enabled. Two property-change callbacks, registered at construction, drive
 * everything. One tears down the prompt, any pending challenge and the dialog when the lock turns
 * off. The other covers the activity with an obscuring dialog, waits briefly, then issues a
 * challenge through a lazily chosen challenger. promptRef and dialog track the UI currently on
 * screen so later calls can dismiss it.
 */
package app.lock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.Observable
import app.R
import biometric.BiometricCapability
import biometric.BiometricChallenger
import app.biometric.BiometricPromptChallenger
import app.kgo.biometric.isRecoverableError
import biometric.KeyguardBiometricChallenger
import app.browser.ObscureScreenDialog
import h.a.biometric.ExplicitLogoutCommand
import app.navigation.UrlRouter
import app.valrolin.ActivityLifecycleMonitor
import app.settings.KurogoSettings
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import welbemex.kurogo.application.KurogoApplication

class AppLockUi(
    context: Context,
    private val coroutineScope: CoroutineScope,
    private val appLockRepository: AppLockProvider,
    private val activityLifecycleMonitor: ActivityLifecycleMonitor,
) {
    /**
     * Strings and package queries use the application context, so the constructor's context
     * argument is not kept.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Held weakly and cleared by dismissPrompt; it points to the obscuring fragment shown by the
     * latest challenge cycle.
     */
    private var promptRef: WeakReference<ObscureScreenDialog>? = null
    /**
     * The retry/sign-out dialog currently shown, if any. The foreground callback checks it so a
     * new cycle does not start while it is showing.
     */
    private var dialog: AlertDialog? = null

    private val securitySettingsIntent by lazy {
        Intent(Settings.ACTION_SECURITY_SETTINGS)
    }

    /**
     * True when at least one activity resolves the security-settings intent under
     * MATCH_DEFAULT_ONLY. It is checked when the dialog is built and again right before launching.
     */
    private fun isSecuritySettingsIntentAvailable(): Boolean {
        val manager = appContext.packageManager
        val activities = manager.queryIntentActivities(securitySettingsIntent, PackageManager.MATCH_DEFAULT_ONLY)
        return activities.isNotEmpty()
    }

    /**
     * Created on first use. On API 23 (M) and newer the prompt-based challenger is used. Below
     * that the keyguard-based one is used, and it also needs the application's activity-result
     * event and a way to fetch the current activity.
     */
    private val biometricChallenger: BiometricChallenger by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricPromptChallenger(appContext, coroutineScope)
        } else {
            val application = KurogoApplication.instance
            val activityResultEvent = application.activityResultEvent

            KeyguardBiometricChallenger(appContext, coroutineScope, activityResultEvent, activityLifecycleMonitor::getActivity)
        }
    }

    init {
        appLockRepository.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(
                sender: Observable,
                propertyId: Int,
            ) {
                // Only property id 6 is handled. If the lock is then disabled, the obscuring
                // prompt, the challenger's pending state and the retry dialog are all cleared.
                if (propertyId == 6) {
                    if (!appLockRepository.currentState().enabled) {
                        dismissPrompt()
                        biometricChallenger.reset()
                        dismissDialog()
                    }
                }
            }
        })

        activityLifecycleMonitor.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(
                sender: Observable?,
                propertyId: Int,
            ) {
                // Ignores every property id except 2 and 7, and any change while no activity is in
                // the foreground.
                if (!(propertyId == 2 || propertyId == 7) || !activityLifecycleMonitor.isActivityInForeground) {
                    return
                }

                // Only react to the app's own activities
                val mainActivity = activityLifecycleMonitor.currentActivity?.javaClass?.name?.contains("welbemex") == true

                if (mainActivity) {
                    // A dialog already on screen means a challenge cycle is still waiting on the
                    // user, so a second one is not stacked on top.
                    if (dialog?.isShowing == true) {
                        return
                    }

                    val state = appLockRepository.currentState()
                    if (state.enabled) {
                        // Captured before the coroutine starts, so any sign-out later in this
                        // cycle uses the list as it was when the activity came forward.
                        val capturedLockedItems = state.lockedItems
                        coroutineScope.launch {
                            // Get the latest activity
                            val foregroundActivity = activityLifecycleMonitor.getActivity()

                            // Dialogs and the challenge run on the main thread.
                            // awaitUnlockFragment suspends here until the obscuring fragment has
                            // been shown.
                            withContext(Dispatchers.Main) {
                                val prompt = awaitUnlockFragment(foregroundActivity)
                                // Short delay before challenging the user
                                delay(500)

                                // The state is read again after the delay because the lock may
                                // have been disabled meanwhile. In that case the prompt is
                                // completed without a challenge.
                                if (!appLockRepository.currentState().enabled) {
                                    // The app is no longer locked
                                    prompt.complete(true, false)
                                } else {
                                    val showed = tryShowBiometricPrompt(foregroundActivity, prompt, capturedLockedItems)
                                    // When no challenge can be issued, the user is signed out
                                    // first and then told that biometrics are not configured.
                                    if (!showed) {
                                        signOutAsync(foregroundActivity, capturedLockedItems)
                                        showNoBiometricDialog(foregroundActivity)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Turns the callback-based show into a suspend call. The continuation resumes with the shown
     * fragment, which is also stored in promptRef.
     */
    private suspend fun awaitUnlockFragment(activity: AppCompatActivity): ObscureScreenDialog = suspendCoroutine { continuation ->
        ObscureScreenDialog.show(activity) { fragment ->
            promptRef = WeakReference(fragment)
            continuation.resume(fragment)
        }
    }

    /**
     * Returns false without showing anything if the challenger cannot issue this capability.
     * Otherwise it starts the challenge and returns true at once; the outcome arrives later in the
     * callback.
     */
    private fun tryShowBiometricPrompt(activity: AppCompatActivity, prompt: ObscureScreenDialog, capturedLockedItems: List<String>?): Boolean {
        val capability = BiometricCapability(
            dialogTitle = appContext.getString(R.string.biometric_challenge_app_lock_timeout_title_format, KurogoSettings.getAppName()),
            dialogNegativeButtonText = appContext.getString(R.string.biometric_challenge_app_lock_timeout_negative_button),
            allowSystemAuth = true,
            dialogDescription = appContext.getString(R.string.biometric_challenge_app_lock_timeout_description),
        )

        if (!biometricChallenger.canIssueChallenge(capability)) {
            return false
        }

        biometricChallenger.issueChallenge(
            capabilities = capability,
            challengeContext = BiometricChallenger.ChallengeContext.DialogRef(prompt),
        ) { result ->
            when {
                result is BiometricChallenger.BiometricResult.BiometricSuccess -> {
                    appLockRepository.markUnlocked()
                }
                // Recoverable errors and timeouts get a dialog whose first action re-enters this
                // method with the same prompt and whose second action signs out. Nothing is shown
                // unless the prompt's isSafeToShow check passes.
                result.isRecoverableError() ||
                    (result as? BiometricChallenger.BiometricResult.BiometricFailure)?.reason == BiometricChallenger.BiometricResult.BiometricFailure.FailureReason.TIMEOUT -> {
                    if (prompt.isSafeToShow()) {
                        // Any earlier dialog is closed so the field tracks only the newest one.
                        dismissDialog();
                        dialog = UrlRouter.showBiometricDialog(
                            activity,
                            { tryShowBiometricPrompt(activity, prompt, capturedLockedItems) },
                            { signOut(activity, capturedLockedItems) },
                        )
                    }
                }
                // A system cancel leaves the obscuring prompt in place. Failure reasons not
                // matched by any branch are likewise ignored.
                result is BiometricChallenger.BiometricResult.BiometricFailure &&
                    result.reason == BiometricChallenger.BiometricResult.BiometricFailure.FailureReason.SYSTEM_CANCELED -> {
                    // Nothing to do
                    return@issueChallenge
                }
                result is BiometricChallenger.BiometricResult.BiometricFailure &&
                    result.reason == BiometricChallenger.BiometricResult.BiometricFailure.FailureReason.LOCKOUT -> {
                    // Lockout ends the cycle by signing out in the background.
                    signOut(activity, capturedLockedItems)
                }
            }
        }

        return true
    }

    /**
     * Launches the suspending sign-out for callers that cannot suspend, such as the dialog actions
     * and the challenge callback.
     */
    private fun signOut(activity: AppCompatActivity, lockedItems: List<String>?) {
        coroutineScope.launch {
            signOutAsync(activity, lockedItems)
        }
    }

    /**
     * A null locked-items list is passed as empty. The lock state is cleared with markUnlocked
     * only after signOut returns.
     */
    private suspend fun signOutAsync(activity: AppCompatActivity, lockedItems: List<String>?) {
        val signOutCommand = ExplicitLogoutCommand()
        signOutCommand.signOut(activity, lockedItems.orEmpty())

        appLockRepository.markUnlocked()
    }

    @Synchronized
    private fun dismissPrompt() {
        // Dismissing with state loss allowed lets this run after the host activity has saved its
        // state. The reference is cleared either way.
        val current = this.promptRef?.get()
        current?.dismissAllowingStateLoss()
        this.promptRef = null
    }

    @Synchronized
    private fun dismissDialog() {
        this.dialog?.dismiss()
        this.dialog = null
    }

    @Synchronized
    private fun showNoBiometricDialog(activity: AppCompatActivity) {
        // Built and shown on the main thread. It cannot be cancelled by back or outside touch, and
        // the settings button appears only when some activity handles the intent.
        coroutineScope.launch(Dispatchers.Main) {
            val parent = AlertDialog.Builder(activity).run {
                setMessage(R.string.biometric_not_configured_message)
                setTitle(R.string.biometric_not_configured_title)
                setCancelable(false)
                setNegativeButton(R.string.biometric_not_configured_negative_button, null)
                if (isSecuritySettingsIntentAvailable()) {
                    setPositiveButton(R.string.biometric_not_configured_positive_button) { _, _ ->
                        showSettingsIfAvailable(activity)
                    }
                }
                create()
            }
            parent.show()
        }
    }

    private fun showSettingsIfAvailable(activity: AppCompatActivity) {
        // Availability is checked again at click time rather than relying on the check made when
        // the dialog was built.
        if (isSecuritySettingsIntentAvailable()) {
            activity.startActivity(securitySettingsIntent)
        }
    }
}
