@file:JvmName("BiometricOptions")

package app.kgo.biometric

import android.content.Context
import androidx.biometric.BiometricManager
import app.R
import app.settings.KurogoSettings
import biometric.BiometricCapability
import biometric.BiometricChallenger

/**
 * The challenge shown before a remembered sign-in is used, and whether this device has biometric
 * hardware (enrolled or not). The device credential is allowed as well.
 */
fun Context.biometricOptions(): BiometricCapability {
    // BIOMETRIC_WEAK is the least strict class, so any biometric sensor counts for the hardware
    // check.
    val status = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
    // HW_UNAVAILABLE counts as hardware present even though it cannot be used right now.
    // NO_HARDWARE and every other status count as none.
    return BiometricCapability(
        dialogTitle = getString(R.string.biometric_challenge_login_title_format, KurogoSettings.getAppName()),
        dialogNegativeButtonText = getString(R.string.biometric_challenge_login_negative_button),
        allowSystemAuth = true,
        dialogDescription = getString(R.string.biometric_challenge_login_description),
        hasBiometricHardware = status == BiometricManager.BIOMETRIC_SUCCESS ||
            status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
            status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
    )
}

/**
 * A failure the user may answer again: the challenge timed out, or the user turned it down (the
 * device credential screen reports a timeout that way too). Such results offer retry or sign-out.
 */
fun BiometricChallenger.BiometricResult.isRecoverableError(): Boolean =
    this is BiometricChallenger.BiometricResult.BiometricFailure &&
        (reason == BiometricChallenger.BiometricResult.BiometricFailure.FailureReason.TIMEOUT ||
            reason == BiometricChallenger.BiometricResult.BiometricFailure.FailureReason.CHALLENGE_DECLINED)
