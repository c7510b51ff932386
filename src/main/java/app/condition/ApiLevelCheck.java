/*
 * Accepts a message only on API level M or higher, and only when TitledRequestCheck finds a title.
 */
package app.condition;

import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

public class ApiLevelCheck {
    public static boolean isSupported(RemoteMessage message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return TitledRequestCheck.hasTitle(message);
    }
}
