/*
 * Runs a biometric check for a module activity before it loads a page. show switches to the main
 * thread and calls tryAuthenticate, which issues a prompt only if the challenger accepts the app's
 * biometric options. The result callback then takes one of three paths: success cancels the
 * prompt, dismisses any dialog and loads the page; a recoverable error shows a dialog offering
 * retry or sign out; anything else cancels and dismisses. The lazy challenger and the current
 * dialog are the state shared across these calls.
 */
package h.a.biometric

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import biometric.BiometricChallenger
import app.biometric.BiometricPromptChallenger
import app.kgo.biometric.biometricOptions
import app.kgo.biometric.isRecoverableError
import app.navigation.UrlRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import welbemex.kurogo.activity.ModuleActivity

class BiometricChallengeUi(
    private val activity: ModuleActivity,
    private val coroutineScope: CoroutineScope,
    val url: String
) {
    private val appContext = activity.applicationContext
    /**
     * Created on first use, then the same instance serves the capability check, the challenge and
     * every cancel.
     */
    private val biometricChallenger: BiometricChallenger by lazy { BiometricPromptChallenger(appContext, coroutineScope) }
    private var dialog: Dialog? = null
    private fun onBiometricResult(hostActivity: AppCompatActivity, result: BiometricChallenger.BiometricResult, url: String) {
        when {
            result is BiometricChallenger.BiometricResult.BiometricSuccess -> {
                // Skips all work once the activity is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    coroutineScope.launch {
                        // we need to perform ui modifications on the main thread
                        withContext(Dispatchers.Main) {
                            cancelAuthentication()
                            dismissDialog()
                        }
                    }
                    // Loads the constructor's url, not the url passed with the result. The launch
                    // above returns at once, so this call does not wait for the main-thread
                    // cleanup.
                    activity.loadPage(this.url)
                }
            }
            result.isRecoverableError() -> {
                // Dismissing first means no earlier dialog is left open when the field is
                // overwritten.
                dismissDialog()
                dialog = UrlRouter.showBiometricDialog(
                    hostActivity,
                    { tryAuthenticate(hostActivity, url) },
                    { signOut(hostActivity, url) }
                )
            }
            else -> {
                biometricChallenger.cancel()
                coroutineScope.launch {
                    // we need to perform ui modifications on the main thread
                    withContext(Dispatchers.Main) {
                        cancelAuthentication()
                        dismissDialog()
                    }
                }
            }
        }
    }

    /**
     * Keeps the dismiss and the clearing of the field together for callers on other threads.
     */
    @Synchronized
    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    private fun cancelAuthentication() {
        biometricChallenger.cancel()
    }

    fun signOut(hostActivity: AppCompatActivity, url: String) {
        coroutineScope.launch {
            ExplicitLogoutCommand().signOut(hostActivity, listOf(url))
        }
    }

    fun tryAuthenticate(hostActivity: AppCompatActivity, url: String): Boolean {
        val options = appContext.biometricOptions()
        // Returns false without prompting when canIssueChallenge rejects the options. The result
        // is delivered later through the callback.
        return if (biometricChallenger.canIssueChallenge(options)) {
            biometricChallenger.issueChallenge(
                options,
                BiometricChallenger.ChallengeContext.ActivityChallengeContext(hostActivity)
            ) {
                onBiometricResult(hostActivity, it, url)
            }

            true
        } else {
            false
        }
    }

    /**
     * The fallback runs only when tryAuthenticate reports that no prompt was issued.
     */
    fun show(url: String, onAuthenticationNotEnrolled: () -> Unit) {
        coroutineScope.launch {
            withContext(Dispatchers.Main) {
                if (!tryAuthenticate(activity, url)) {
                    onAuthenticationNotEnrolled()
                }
            }
        }
    }

}
