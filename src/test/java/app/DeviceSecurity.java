package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The device's part in the remembered login and the app lock, through Robolectric's shadows: its
 * lock screen and enrolled fingers (`device`), the user's finger or device credential on the
 * system's biometric prompt (`finger`), and the user answering the device credential screen
 * (`credential`). The key store is {@link DeviceKeyStore}.
 */
final class DeviceSecurity {
    private DeviceSecurity() {
    }

    /**
     * fingerprint: a secure lock screen and an enrolled finger; pin: a secure lock screen, no
     * finger enrolled; none: no secure lock screen, no finger enrolled. (Robolectric's biometric
     * manager answers the same for every kind of authenticator asked, so "pin" also reports the
     * device credential as not usable through the biometric prompt.)
     */
    static void device(String mode) {
        Context app = RuntimeEnvironment.getApplication();
        // Every mode but "none" gives a secure lock screen, and only "fingerprint" enrolls a
        // finger, so an unknown mode acts as "pin".
        boolean secure = !mode.equals("none");
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Both checks report the same value, so keyguard secure and device secure always agree.
        shadowOf(keyguard).setIsKeyguardSecure(secure);
        shadowOf(keyguard).setIsDeviceSecure(secure);
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Authentication is reported as possible in every mode; whether a finger is enrolled is
        // carried by the authenticator type alone.
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(mode.equals("fingerprint") ? 0 : BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        System.out.println("[device] " + (secure ? "secure lock screen" : "no secure lock screen")
                + (mode.equals("fingerprint") ? ", a finger enrolled" : ", no finger enrolled"));
    }

    /** Whether the system's biometric prompt is up; its title. */
    static String prompt() {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // A prompt whose title is null gives the string "null", not null.
        return prompt == null ? null : String.valueOf(prompt.getTitle());
    }

    /**
     * The user on the system's biometric prompt: ok (a known finger, or the device credential),
     * fail (a finger not recognised; the prompt stays), cancel (backs out), timeout, lockout (too
     * many attempts).
     */
    static void finger(String outcome) {
        // Without a prompt nothing happens, even for an unknown outcome.
        if (prompt() == null) {
            System.out.println("[device] no biometric prompt");
            return;
        }
        System.out.println("[device] biometric prompt: " + outcome);
        switch (outcome) {
            case "ok": ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); break;
            case "fail": ShadowBiometricPrompt.failCurrentSessionOnce(); break;
            case "cancel": error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"); break;
            case "timeout": error(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "Timed out"); break;
            case "lockout": error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts"); break;
            // An unknown outcome throws after the outcome line has been printed.
            default: throw new IllegalArgumentException("finger ok|fail|cancel|timeout|lockout");
        }
    }

    private static void error(int code, String message) {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, message);
    }

    /** The user answers the device credential screen that {@code asker} started for a result. */
    static void credential(Activity asker, Intent screen, boolean ok) {
        // A null intent, or one with any other action, is ignored, so nothing reaches the
        // activity.
        if (screen == null || !KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(screen.getAction())) {
            System.out.println("[device] no device credential screen");
            return;
        }
        System.out.println("[device] device credential " + (ok ? "entered" : "cancelled"));
        // The result is delivered to the activity as if the screen had returned it, with no data
        // intent.
        shadowOf(asker).receiveResult(screen, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
}
