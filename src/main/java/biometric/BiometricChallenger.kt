package biometric

import androidx.appcompat.app.AppCompatActivity
import app.browser.ObscureScreenDialog

/**
 * Confirms the user's identity (biometrics or the device credential) and reports the outcome of
 * each challenge through its callback.
 */
interface BiometricChallenger {
    /**
     * Whether a challenge with these settings can be shown on this device now.
     */
    fun canIssueChallenge(capabilities: BiometricCapability): Boolean

    /**
     * Shows a challenge in [challengeContext]; [onResult] receives its outcome. Call
     * [canIssueChallenge] first.
     */
    fun issueChallenge(capabilities: BiometricCapability, challengeContext: ChallengeContext, onResult: ((BiometricResult) -> Unit))

    /**
     * Takes down a pending challenge and forgets its callback, so no late outcome is delivered.
     */
    fun reset()

    /**
     * Takes down a challenge that is showing; its callback may still hear of the cancellation.
     */
    fun cancel()

    /**
     * The outcome of one challenge.
     */
    sealed class BiometricResult {
        // Success carries no data, so one instance serves every challenge.
        object BiometricSuccess : BiometricResult()

        // As a data class, two failures with the same reason are equal, so results can be compared
        // with == or matched in a when.
        data class BiometricFailure(val reason: FailureReason) : BiometricResult() {
            enum class FailureReason {
                /** The user turned the challenge down (cancelled it or backed out). */
                CHALLENGE_DECLINED,
                /**
                 * A failure that carries none of the other reasons.
                 */
                UNKNOWN,
                /** The challenge was left unanswered until it timed out. */
                TIMEOUT,
                /** The system or the app took the challenge down. */
                SYSTEM_CANCELED,
                /** Too many failed attempts: no challenge can be answered for now. */
                LOCKOUT,
            }
        }
    }

    /**
     * Where a challenge is shown.
     */
    sealed class ChallengeContext {
        /** Over the app lock's obscuring screen. */
        class DialogRef(val dialog: ObscureScreenDialog) : ChallengeContext()

        /** Over an activity. */
        class ActivityChallengeContext(val activity: AppCompatActivity) : ChallengeContext()
    }
}
