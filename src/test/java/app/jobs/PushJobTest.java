/*
 * Follows a push token from the Firebase listener service to the site's device registration, then
 * a pushed message to its notification and the page a tap opens. The token is handed in before
 * launch; the test polls the local server until it records a device and matches the device id the
 * app saved against the server's key. Pushes are command strings split on spaces, so titles and
 * bodies use + in place of a space.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import app.AppDriver;
import app.WebEngine;
import app.settings.KurogoSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;

/** Job 11: push registration with the site's messaging module, and a message's notification. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Test
    public void tokenIsRegisteredAndTappedNotificationOpensItsPage() throws Exception {
        // Firebase's servers hand the app its token before its first hello
        Robolectric.setupService(KurogoFirebaseListenerService.class).onNewToken("token-1");
        try (AppDriver app = AppDriver.launch()) {
            // Polls at most 20 times with 250 ms pumps, about five seconds, stopping as soon as a
            // device is recorded.
            for (int i = 0; i < 20 && app.server.devices().isEmpty(); i++) app.pump(250);
            Map<String, String> devices = app.server.devices();
            assertEquals(List.of("token-1"), new ArrayList<>(devices.values()));
            // The server keys devices by id; its single key must equal the id kept under
            // notifications.device_id.
            assertEquals(devices.keySet().iterator().next(), KurogoSettings.loadGlobalString("notifications.device_id", null));

            String about = "http://127.0.0.1:" + app.server.port() + "/campus/about";
            // Splitting on spaces gives the command and key=value words; "Library+news" is
            // expected to become the title "Library news".
            app.run(("push from=100000000001 source=modo-communicate title=Library+news body=Open+late url=" + about).split(" "));
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(nm).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals("Library news", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));

            app.run(new String[] {"notification"});
            assertEquals(about, WebEngine.page(app.webView())[0]);
            app.run(new String[] {"home"});
            // Home then reopen is a resume with no notification behind it, so the page shown must
            // not change.
            app.run(new String[] {"reopen"}); // an ordinary resume: the page stays
            assertEquals(about, WebEngine.page(app.webView())[0]);

            // a message without a url opens the message centre, which asks for a sign-in first
            app.run("push from=100000000001 source=modo-communicate title=Inbox body=Two+new".split(" "));
            app.run(new String[] {"notification"});
            String page = WebEngine.page(app.webView())[0];
            // A message without a url opens the message centre, which needs a sign-in, so the
            // expected page is login with kurogo_message_center in its query.
            assertTrue(page, page.startsWith("http://127.0.0.1:" + app.server.port() + "/campus/login?"));
            assertTrue(page, page.contains("kurogo_message_center"));
        }
    }
}
