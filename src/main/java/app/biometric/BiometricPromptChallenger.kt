package app.biometric

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import biometric.BiometricCapability
import biometric.BiometricChallenger
import biometric.BiometricChallenger.BiometricResult
import biometric.BiometricChallenger.BiometricResult.BiometricFailure.FailureReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Confirms the user through androidx.biometric's BiometricPrompt: biometrics, and the device
 * credential where the capability allows it. One challenge is answered at a time.
 */
class BiometricPromptChallenger(
    context: Context,
    private val coroutineScope: CoroutineScope,
) : BiometricChallenger {
    private val appContext: Context = context.applicationContext

    private var prompt: BiometricPrompt? = null

    /**
     * The callback of the challenge in progress; cleared once it has had its outcome.
     */
    private var challengeCallback: ((BiometricResult) -> Unit)? = null

    /**
     * BIOMETRIC_WEAK admits class 2 and class 3 biometrics, and DEVICE_CREDENTIAL adds PIN,
     * pattern or password. The same set is used for the check and for the prompt, so
     * canIssueChallenge answers for exactly the prompt that is shown.
     */
    private fun authenticators(capabilities: BiometricCapability): Int =
        if (capabilities.allowSystemAuth) {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        }

    override fun canIssueChallenge(capabilities: BiometricCapability): Boolean =
        BiometricManager.from(appContext).canAuthenticate(authenticators(capabilities)) == BiometricManager.BIOMETRIC_SUCCESS

    override fun issueChallenge(
        capabilities: BiometricCapability,
        challengeContext: BiometricChallenger.ChallengeContext,
        onResult: (BiometricResult) -> Unit,
    ) {
        // Checked again here, since enrolments can change between the caller's check and this
        // call.
        if (!canIssueChallenge(capabilities)) throw Exception("Call canIssueChallenge() before calling issueChallenge()")
        // A newer challenge replaces the callback of an earlier one.
        challengeCallback = onResult

        // build() throws IllegalArgumentException when negative text is missing or empty without
        // DEVICE_CREDENTIAL, or set with it. capabilities.negativeButtonText must therefore be
        // non-empty whenever allowSystemAuth is false.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(capabilities.title)
            .setDescription(capabilities.description)
            .setAllowedAuthenticators(authenticators(capabilities))
            .apply {
                // The device credential screen brings its own way out; a negative button is only
                // allowed without it.
                if (!capabilities.allowSystemAuth) setNegativeButtonText(capabilities.negativeButtonText)
            }
            .build()

        // The prompt is built and shown on the main thread (right away when already there).
        coroutineScope.launch(Dispatchers.Main.immediate) {
            // The prompt's callbacks run on the main executor.
            val executor = ContextCompat.getMainExecutor(appContext)
            val callback = PromptCallback(onResult)
            val biometricPrompt = when (challengeContext) {
                is BiometricChallenger.ChallengeContext.DialogRef -> BiometricPrompt(challengeContext.dialog, executor, callback)
                is BiometricChallenger.ChallengeContext.ActivityChallengeContext -> BiometricPrompt(challengeContext.activity, executor, callback)
            }
            // Kept only so cancel() can dismiss it. A later challenge replaces it.
            prompt = biometricPrompt
            biometricPrompt.authenticate(promptInfo)
        }
    }

    override fun reset() {
        // The callback is cleared before cancelling, so any error the cancelled prompt reports is
        // not delivered.
        challengeCallback = null
        cancel()
        prompt = null
    }

    /**
     * The callback stays in place, so an error reported on cancelling still reaches it.
     */
    override fun cancel() {
        prompt?.cancelAuthentication()
    }

    /**
     * Hands the outcome to [onResult] only while it is still the current challenge's callback, and
     * once: a failed attempt (a finger not recognised) leaves the prompt up and reports nothing.
     */
    private inner class PromptCallback(private val onResult: (BiometricResult) -> Unit) : BiometricPrompt.AuthenticationCallback() {
        private fun deliver(result: BiometricResult) {
            // Compared by identity: the callback of a replaced challenge never matches, so a late
            // result from an older prompt is dropped.
            if (challengeCallback === onResult) {
                challengeCallback = null
                onResult(result)
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            deliver(BiometricResult.BiometricSuccess)
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            deliver(BiometricResult.BiometricFailure(failureReason(errorCode)))
        }
    }

    /**
     * Codes not listed, such as ERROR_HW_UNAVAILABLE or ERROR_NO_BIOMETRICS, become UNKNOWN.
     */
    private fun failureReason(errorCode: Int): FailureReason =
        when (errorCode) {
            BiometricPrompt.ERROR_TIMEOUT -> FailureReason.TIMEOUT
            BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> FailureReason.CHALLENGE_DECLINED
            BiometricPrompt.ERROR_CANCELED -> FailureReason.SYSTEM_CANCELED
            BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> FailureReason.LOCKOUT
            else -> FailureReason.UNKNOWN
        }
}
