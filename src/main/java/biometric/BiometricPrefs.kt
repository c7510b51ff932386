package biometric

import android.content.Context
import androidx.biometric.BiometricManager

/**
 * The device's biometric settings as seen from [context]; [enabled] holds the BiometricManager
 * that tells whether biometrics can be used now.
 */
class BiometricPrefs(context: Context) {
    @JvmField
    val context: Context = context.applicationContext

    @JvmField
    val enabled: Lazy<BiometricManager> = lazy { BiometricManager.from(this.context) }
}
