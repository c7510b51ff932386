/*
 * Hands RemoteMessages built from string pairs to a KurogoFirebaseListenerService and watches both
 * the shadow NotificationManager and local broadcasts. The tests expect a message from another
 * sender, or one without the source "modo-communicate", to be sent as a local broadcast whose
 * action is the sender and whose extras are its data. A "modo-communicate" message from SENDER is
 * expected to become a notification whose id is its "id" value.
 */
package welbemex.kurogo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which messages become notifications, which are broadcast, and what a notification opens. */
@RunWith(RobolectricTestRunner.class)
public class KurogoFirebaseListenerServiceTest {
    private static final String SENDER = "100000000001";
    private KurogoFirebaseListenerService service;
    private NotificationManager nm;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        service = Robolectric.setupService(KurogoFirebaseListenerService.class);
        nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Only the actions SENDER and "999" are received, so broadcasts under other actions are
        // not counted.
        IntentFilter filter = new IntentFilter(SENDER);
        filter.addAction("999");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /**
     * The arguments alternate key and value, and "from" becomes the sender; an odd count throws on
     * the last key. Idling delivers any local broadcast before the test asserts.
     */
    private void receive(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void otherSendersAndDataOnlyMessagesAreBroadcastNotShown() {
        // A message from "999" is broadcast even with the "modo-communicate" source.
        receive("from", "999", "source", "modo-communicate", "title", "Not ours");
        // A message from SENDER without a source counts as data only and is broadcast.
        receive("from", SENDER, "title", "Data only", "count", "3");

        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(2, broadcasts.size());
        assertEquals("999", broadcasts.get(0).getAction());
        assertEquals("Not ours", broadcasts.get(0).getStringExtra("title"));
        assertEquals(SENDER, broadcasts.get(1).getAction());
        assertEquals("3", broadcasts.get(1).getStringExtra("count"));
    }

    @Test
    public void notificationsOpenTheirUrlOrTheMessageCenterAndFourGetASummary() {
        // A notification without a url opens a URL containing the message center path, passed in
        // the content intent's "url" extra.
        receive("from", SENDER, "source", "modo-communicate", "title", "No link", "id", "7");
        Notification first = shadowOf(nm).getNotification(7);
        String url = shadowOf(first.contentIntent).getSavedIntent().getStringExtra("url");
        assertTrue(url, url.contains("/kurogo_message_center"));

        // without a title there is nothing to show or open
        receive("from", SENDER, "source", "modo-communicate", "body", "Untitled", "id", "8");
        // The untitled message is still posted under id 8, but without a content intent.
        assertNull(shadowOf(nm).getNotification(8).contentIntent);
        // After two notifications, no summary exists under id 1.
        assertNull(shadowOf(nm).getNotification(1));

        receive("from", SENDER, "source", "modo-communicate", "title", "Two", "url", "http://127.0.0.1/campus/news", "id", "9");
        receive("from", SENDER, "source", "modo-communicate", "title", "Three", "id", "10");
        assertEquals("http://127.0.0.1/campus/news",
                shadowOf(shadowOf(nm).getNotification(9).contentIntent).getSavedIntent().getStringExtra("url"));
        // After the fourth notification (ids 7 to 10), id 1 holds a group summary.
        Notification summary = shadowOf(nm).getNotification(1);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(0, broadcasts.size());
    }
}
