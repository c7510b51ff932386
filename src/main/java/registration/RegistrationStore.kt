/*
 * Data-binding observable that keeps the preferences; the timestamp and request functions are not
 * stored.
 */
package registration

import android.content.SharedPreferences

class RegistrationStore(
        val sharedPreferences: SharedPreferences,
        getCurrentTimestampSeconds: () -> Long,
        makeRegisterRequest: () -> Unit)
: androidx.databinding.BaseObservable() {

}
