package biometric

import android.content.Context
import androidx.biometric.BiometricManager

/**
 * The device's biometric settings as seen from [context]; [biometricManager] holds the
 * BiometricManager that tells whether biometrics can be used now.
 */
class BiometricPrefs(context: Context) {
    @JvmField
    val context: Context = context.applicationContext

    /**
     * The BiometricManager is created only on first use, and from the application context.
     */
    @JvmField
    val biometricManager: Lazy<BiometricManager> = lazy { BiometricManager.from(this.context) }
}
