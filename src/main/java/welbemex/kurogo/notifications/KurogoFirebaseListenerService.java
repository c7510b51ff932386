/*
 * Receives Firebase push messages and turns each into either a system notification or an in-app
 * local broadcast. onMessageReceived first hands any "actions" payload to the application's
 * dispatcher. It posts a notification only when the sender matches the application's sender id and
 * the payload's source is "modo-communicate"; any other message is copied into an Intent and sent
 * through LocalBroadcastManager. Notification ids come from notificationId, and on M and above a
 * group summary with id 1 is added once four or more notifications are active. onNewToken stores
 * the refreshed token and, on O and above, creates the notification channel the builders name.
 */
package welbemex.kurogo.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import app.R;
import app.condition.ApiLevelCheck;
import app.condition.NonEmptyCheck;
import app.condition.TitledRequestCheck;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlCreator;
import app.settings.KurogoSettings;
import h.a.site.Site;

import java.io.IOException;
import java.util.Map;
import java.util.zip.CRC32;

import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Listens for incoming push messages.
 */
public class KurogoFirebaseListenerService extends FirebaseMessagingService {
    public static final String TAG = KurogoFirebaseListenerService.class.getSimpleName();


    /**
     * Returns the numeric "id" field when present. Otherwise it builds a key from body, url and
     * the current time in milliseconds and takes its CRC32 checksum; for example, body "Hi", no
     * url and time 1000 give the key "Hi1000". A non-numeric id makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int notificationId(RemoteMessage remoteMessage) {
        int idVal;
        Map<String, String> values = remoteMessage.getData();
        String id = values.get("id");

        if (id != null && !TextUtils.isEmpty(id)) {
            idVal = Integer.valueOf(id).intValue();
        } else {
            String body = values.get("body");
            String url = values.get("url");

            String idKey = "";

            if (!TextUtils.isEmpty(body)) {
                idKey += body;
            }

            if (!TextUtils.isEmpty(url)) {
                idKey += url;
            }

            // Add the current time to make the key unique
            idKey += System.currentTimeMillis();

            CRC32 generator = new CRC32();
            // getBytes encodes the key with the platform default charset.
            generator.update(idKey.getBytes());

            // CRC32 yields an unsigned 32-bit value held in a long; the cast keeps the low 32
            // bits, so the id can be negative.
            idVal = (int) generator.getValue();
        }

        return idVal;
    }

    /**
     * Posts a notification for an incoming message, or broadcasts it locally.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // The sender is compared with the app's sender id and, in the broadcast branch, becomes
        // the Intent action.
        String target = message.getFrom();

        // Check if message contains a data payload.
        String source = null;

        Map<String, String> dataPayload = message.getData();
        if (dataPayload != null && dataPayload.containsKey("source")) {
            source = dataPayload.get("source");
        }

        // Actions are dispatched before the branch below, so they run whether the message becomes
        // a notification or a broadcast.
        if (dataPayload != null && dataPayload.containsKey("actions")) {
            KurogoApplication.instance.getActionsDispatcher().dispatchActions(dataPayload.get("actions"));
        }

        // Both conditions must hold; a null source or any other sender sends the message to the
        // local-broadcast branch instead.
        if (KurogoApplication.getSenderId().equals(target) && (source != null && source.equals("modo-communicate"))) {
            // This is the id the notification is posted under. Without an "id" field it is derived
            // from the clock, so it can differ from the one computed later for the request code.
            int idVal = notificationId(message);

            // Only messages that pass TitledRequestCheck get title, text, icon and tap intent set
            // on this builder before it is posted.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, KurogoApplication.getChannelId());

            if (TitledRequestCheck.hasTitle(message)) {
                dataPayload = message.getData();

                String title = dataPayload.get("title");
                String body = dataPayload.get("body");
                String url = dataPayload.get("url");

                Intent modalIntent = new Intent(this, NotificationActivity.class);

                String messageCenter = "kgo://web/kurogo_message_center";

                // With no url, the tap target falls back first to the message-center URL resolved
                // by KgoUrlCreator, then to the site base URL, then to the channel id string.
                if (TextUtils.isEmpty(url)) {
                    KgoUrl kurl = KgoUrlCreator.INSTANCE.create(messageCenter);

                    if (kurl != null) {
                        url = kurl.getTargetUrl();
                    } else if (Site.baseUrl != null) {
                        url = Site.baseUrl;
                    } else {
                        url = KurogoApplication.getChannelId();
                    }

                    modalIntent.putExtra("url", url);
                }

                int notificationId = notificationId(message);

                modalIntent.putExtra("url", url);

                // Each message gets its own request code, so FLAG_UPDATE_CURRENT does not
                // overwrite the extras of another message's pending intent.
                // FLAG_IMMUTABLE: from target 31 a pending intent must say whether it is mutable.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        notificationId /* Request code */,
                        modalIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                int icon = R.drawable.notification_icon;

                builder.setContentTitle(title);
                builder.setContentText(body);
                builder.setSmallIcon(icon);
                builder.setTicker(title);
                builder.setContentIntent(pendingIntent);
                // PRIORITY_MAX governs heads-up display before O; from O on, the channel's
                // IMPORTANCE_HIGH applies instead.
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setAutoCancel(true);
                // Group key "1" is shared with the summary notification below, so the system
                // bundles them together.
                builder.setGroup("1");

                String imageUrl = dataPayload.get("image_url");
                Bitmap picture = null;
                if (imageUrl != null) {
                    try {
                        // Picasso's blocking get() waits for the download on the Firebase worker
                        // thread. An IOException leaves picture null, and the text-only style is
                        // used instead.
                        picture = Picasso.get().load(imageUrl).get();
                    } catch (IOException e) {
                        String errorMsg = "Exception retrieving notification image: " + e.toString();
                        e.printStackTrace();
                    }
                }

                // With an image, custom collapsed and expanded layouts are used. Both carry the
                // title and body, and only the expanded one shows the picture;
                // DecoratedCustomViewStyle keeps the system header around them.
                if (picture != null) {
                    // collapsed view
                    RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.notification_big_picture_and_text_compact);
                    // expanded view
                    RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_big_picture_and_text_expanded);

                    collapsedView.setTextViewText(R.id.body, body);
                    collapsedView.setTextViewText(R.id.title, title);
                    expandedView.setTextViewText(R.id.body, body);
                    expandedView.setTextViewText(R.id.title, title);
                    expandedView.setImageViewBitmap(R.id.big_picture, picture);

                    builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                    builder.setCustomContentView(collapsedView);
                    builder.setCustomBigContentView(expandedView);
                } else if (body != null) {
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(body);
                    builder.setStyle(style);
                }
            }

            // Any exception from building or posting is caught here, so the summary step still
            // runs.
            try {
                final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(idVal, builder.build());
                }
            } catch (Exception e) {
                String errorMsg = "Exception handling notification: " + e;
            }

            // On M and above, show an extra summary notification when at least four notifications are active
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApiLevelCheck.isSupported(message)) {
                NotificationManager nm = (NotificationManager) KurogoApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

                // The count includes the notification just posted, so the summary first appears
                // with the fourth active notification, for example three earlier ones plus this
                // one.
                if (nm != null && nm.getActiveNotifications().length >= 4) {
                    // TODO: consider refactoring away creating this pending intent multiple times
                    Intent modalIntent = new Intent(this, NotificationActivity.class);
                    String messageCenter = "kgo://web/kurogo_message_center";
                    String url = null;

                    KgoUrl kurl = KgoUrlCreator.INSTANCE.create(messageCenter);

                    if (kurl != null) {
                        url = kurl.getTargetUrl();
                    } else if (Site.baseUrl != null) {
                        url = Site.baseUrl;
                    } else {
                        url = KurogoApplication.getChannelId();
                    }

                    modalIntent.putExtra("url", url);
                    String logMsg = "Summary notification intent URL: " + modalIntent.getStringExtra("url");

                    // Fixed request code 1 means every summary shares one PendingIntent, whose
                    // extras FLAG_UPDATE_CURRENT replaces.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this,
                            1 /* Request code */,
                            modalIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    int icon = R.drawable.notification_icon;
                    String title = KurogoSettings.getAppName();

                    NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(KurogoApplication.instance, KurogoApplication.getChannelId());
                    summaryBuilder.setContentTitle(title);
                    summaryBuilder.setSmallIcon(icon);
                    summaryBuilder.setContentIntent(pendingIntent);
                    summaryBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    summaryBuilder.setAutoCancel(true);
                    summaryBuilder.setGroup("1");
                    summaryBuilder.setGroupSummary(true);

                    try {
                        // Fixed id 1 makes each new summary replace the previous one instead of
                        // stacking.
                        nm.notify(1, summaryBuilder.build());
                    } catch (Exception e) {
                        String errorMsg = "Exception handling summary notification: " + e;
                    }

                }
            }
        } else {
            // Receivers registered for an action equal to the sender string get this broadcast.
            Intent i = new Intent(target);

            if (NonEmptyCheck.hasParams(message)) {

                dataPayload = message.getData();

                // Each data entry becomes a String extra under the same key.
                if (!dataPayload.isEmpty()) {
                    Bundle extras = new Bundle();

                    for (Map.Entry<String, String> entry : dataPayload.entrySet()) {
                        extras.putString(entry.getKey(), entry.getValue());
                    }

                    i.putExtras(extras);
                }
            }

            // Without an application instance the broadcast is not sent.
            if (KurogoApplication.instance != null) {
                LocalBroadcastManager.getInstance(KurogoApplication.instance).sendBroadcast(i);
            }
        }
    }

    /**
     * Creates the NotificationChannel for Oreo+ devices if it does not exist yet.
     */
    @TargetApi(26)
    public void ensureNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = KurogoApplication.getChannelId();

        if (nm != null) {
            // The channel is created only when missing; once a channel exists, the app cannot
            // change its importance, so user-changed settings are kept.
            if (nm.getNotificationChannel(channelId) == null) {
                CharSequence name = getString(R.string.channel_name);

                NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);

                channel.enableLights(true);
                channel.setLightColor(Color.WHITE);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                nm.createNotificationChannel(channel);

                String logMsg = "Created notification channel with ID '" + channelId + "'";
            } else {
                String logMsg = "Notification channel with ID '" + channelId + "' already exists";
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        String message = "Refreshed token: " + token;

        KurogoSettings.saveGlobalString("notifications.gcm.token", token);

        // Set up the notification channel on Oreo and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Because channel setup is tied to token refresh, on O and above the channel exists
            // once the app has received its first token.
            ensureNotificationChannel();
        }

        super.onNewToken(token);
    }
}
