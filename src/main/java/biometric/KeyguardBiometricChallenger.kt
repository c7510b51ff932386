/*
 * Implements BiometricChallenger by having the system lock screen confirm the device credential.
 * issueChallenge stores the callback, then launches a coroutine that gets an activity and starts
 * the confirm intent under a request code read from resources. The observer registered in init
 * catches the activity result carrying that code and passes the mapped result to the stored
 * callback. Only one callback is held at a time, so a newer challenge replaces an older one.
 * canIssueChallenge must return true before issueChallenge is called.
 */
package biometric

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.getSystemService
import app.R
import app.valrolin.ActivityResultEventPayload
import app.reactive.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KeyguardBiometricChallenger(
        context: Context,
        val coroutineScope: CoroutineScope,
        activityResultEvent: Observable<ActivityResultEventPayload>,
        val getActivity: suspend () -> AppCompatActivity
) : BiometricChallenger {
    val appContext: Context = context.applicationContext
    var challengeCallback: ((BiometricChallenger.BiometricResult) -> Unit)? = null

    init {
        // Registered once for the object's lifetime; results with other request codes are ignored,
        // and the callback stays set after it fires.
        activityResultEvent.addObserver {
            when (it.requestCode) {
                requestCode -> challengeCallback?.invoke(mapResult(it))
            }
        }
    }

    fun mapResult(result: ActivityResultEventPayload): BiometricChallenger.BiometricResult {
        // Cancel maps to CHALLENGE_DECLINED, OK to success, and any other code to UNKNOWN.
        return when (result.resultCode) {
            Activity.RESULT_CANCELED -> BiometricChallenger.BiometricResult.BiometricFailure(BiometricChallenger.BiometricResult.BiometricFailure.FailureReason.CHALLENGE_DECLINED)
            Activity.RESULT_OK -> BiometricChallenger.BiometricResult.BiometricSuccess
            else -> BiometricChallenger.BiometricResult.BiometricFailure(BiometricChallenger.BiometricResult.BiometricFailure.FailureReason.UNKNOWN)
        }
    }

    /**
     * The capabilities argument is not consulted; the answer depends only on whether the keyguard
     * is secured, and is false if the service is unavailable.
     */
    override fun canIssueChallenge(capabilities: BiometricCapability): Boolean {
        val keyguardManager = appContext.getSystemService<KeyguardManager>()
        return keyguardManager?.isKeyguardSecure ?: false
    }

    /**
     * Read from resources on every access, so the observer and issueChallenge always compare
     * against the same value.
     */
    private val requestCode: Int
        get() = appContext.resources.getInteger(R.integer.keyguard_manager_confirm_device_credential_request_code)

    override fun issueChallenge(capabilities: BiometricCapability, challengeContext: BiometricChallenger.ChallengeContext, onResult: ((BiometricChallenger.BiometricResult) -> Unit)) {
        if (!canIssueChallenge(capabilities)) throw Exception("Call canIssueChallenge() before calling issueChallenge()")
        challengeCallback = onResult

        // The activity is obtained by a suspend call, so the intent starts asynchronously after
        // this method returns.
        coroutineScope.launch {
            val activity = getActivity()
            val keyguardManager = appContext.getSystemService<KeyguardManager>()
            // The system returns a null intent when no secure lock is set; then nothing starts and
            // onResult is never called.
            val intent = keyguardManager?.createConfirmDeviceCredentialIntent(capabilities.title, capabilities.description)
            if (intent != null) {
                activity.startActivityForResult(intent, requestCode)
            }
        }
    }

    /**
     * Does nothing; the stored callback is left in place.
     */
    override fun reset() {
    }

    /**
     * The device credential screen is another activity; it is not taken down from here.
     */
    override fun cancel() {
    }

}
