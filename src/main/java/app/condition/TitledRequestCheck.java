/*
 * Accepts a message only when it came from the application's sender ID and its data has a
 * non-empty "title" entry. A null message or any other sender is rejected.
 */
package app.condition;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

public class TitledRequestCheck {
    public static boolean hasTitle(RemoteMessage message) {
        if (message != null) {
            String from = message.getFrom();
            Map<String, String> data = message.getData();
            if (KurogoApplication.getSenderId().equals(from)) {
                return !TextUtils.isEmpty(data.get("title"));
            }
        }
        return false;
    }
}
