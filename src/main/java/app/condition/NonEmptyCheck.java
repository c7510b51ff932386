/*
 * Reports whether a non-null message carries at least one data entry; a null message gives false.
 */
package app.condition;

import com.google.firebase.messaging.RemoteMessage;

public class NonEmptyCheck {

    public static boolean hasParams(RemoteMessage message) {
        if (message != null) {
            return !message.getData().isEmpty();
        }
        return false;
    }
}
