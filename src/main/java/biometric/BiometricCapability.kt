package biometric

/**
 * What a challenge shows (the prompt's texts), whether it may fall back to the device credential
 * (PIN, pattern or password), and whether the device has biometric hardware.
 *
 * [hasBiometricHardware] is known only where the capability is read from the device
 * (app.kgo.biometric.biometricOptions); a capability built for a prompt alone leaves it false.
 */
class BiometricCapability(
    dialogTitle: String,
    dialogNegativeButtonText: String,
    val allowSystemAuth: Boolean,
    dialogDescription: String,
    @JvmField val hasBiometricHardware: Boolean = false,
) {
    /**
     * The texts are kept as passed in and never change after construction.
     */
    val title: String = dialogTitle

    /**
     * Only shown when the device credential is not allowed: that screen brings its own way out.
     */
    val negativeButtonText: String = dialogNegativeButtonText

    val description: String = dialogDescription
}
