package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.ZoneId;
import app.AppDriver;
import app.WebEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bridge commands' rules: callbacks, parameters, other apps' answers, permissions. */
@RunWith(RobolectricTestRunner.class)
public class BridgeHandlerTest {

    /** Sends the command from the bridge page and returns the script the app had the page run. */
    private static String send(AppDriver app, String command) throws Exception {
        app.run(new String[] {"link", "kgobridge://" + command});
        // A command that gets no answer leaves the previous script in place, so those cases only
        // assert the kurogo. prefix is absent.
        return shadowOf(app.webView()).getLastEvaluatedJavascript();
    }

    /**
     * The caller owns the returned driver and closes it through try-with-resources.
     */
    private static AppDriver onBridgePage() throws Exception {
        AppDriver app = AppDriver.launch();
        app.run(new String[] {"link", "http://127.0.0.1:" + app.server.port() + "/campus/bridge"});
        return app;
    }

    @Test
    public void commandsWithoutACallbackNumberOrWithBadParameters() throws Exception {
        try (AppDriver app = onBridgePage()) {
            // Neither an unknown command nor a non-numeric callback gets a kurogo. answer.
            assertFalse(send(app, "nosuchcommand/run").startsWith("kurogo."));
            assertFalse(send(app, "nosuchcommand/run?callback=x").startsWith("kurogo."));
            // Code 2 each time: an action dialog with no buttons, a start that is not a time, a
            // person with no fields, a share with no text.
            assertTrue(send(app, "dialog/action?callback=3&title=Pick").startsWith("kurogo.nativeAPICallback(3, {\"code\":2,"));
            assertTrue(send(app, "calendar/add?callback=4&title=Open+day&start=soon").startsWith("kurogo.nativeAPICallback(4, {\"code\":2,"));
            assertTrue(send(app, "people/add?callback=5").startsWith("kurogo.nativeAPICallback(5, {\"code\":2,"));
            assertTrue(send(app, "dialog/share?callback=6&title=Campus").startsWith("kurogo.nativeAPICallback(6, {\"code\":2,"));
            assertTrue(send(app, "geolocation/watchPosition?callback=7").startsWith("kurogo.nativeAPICallback(7, {\"code\":1,"));
            // an alert without buttons gets one OK button
            send(app, "dialog/alert?callback=8&title=Hi&message=There");
            // Pressing button 0, the added OK button, answers with that index.
            app.run(new String[] {"dialog", "0"});
            assertEquals("kurogo.nativeAPICallback(8, null, {\"button\":0})", shadowOf(app.webView()).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void otherAppsAnswerWhenTheirScreenCloses() throws Exception {
        try (AppDriver app = onBridgePage()) {
            send(app, "dialog/share?callback=1&text=Hello");
            // The share screen's ok result completes the callback as true.
            app.run(new String[] {"result", "ok"});
            assertEquals("kurogo.nativeAPICallback(1, null, {\"completed\":true})", shadowOf(app.webView()).getLastEvaluatedJavascript());
            send(app, "calendar/add?callback=2&title=Open+day&start=2030-05-04");
            // A start with only a date makes the calendar insert an all-day event.
            assertTrue(app.outside().getBooleanExtra(android.provider.CalendarContract.EXTRA_EVENT_ALL_DAY, false));
            app.run(new String[] {"result", "cancel"});
            assertEquals("kurogo.nativeAPICallback(2, null, {\"completed\":false})", shadowOf(app.webView()).getLastEvaluatedJavascript());
            // no app takes the intent
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(send(app, "people/add?callback=3&firstName=Front").startsWith("kurogo.nativeAPICallback(3, {\"code\":4,"));
            // no such plugin
            assertTrue(send(app, "plugin/nosuch/start?callback=4").startsWith("kurogo.nativeAPICallback(4, {\"code\":4,"));
        }
    }

    @Test
    public void positionDeniedOrGiven() throws Exception {
        try (AppDriver app = onBridgePage()) {
            send(app, "geolocation/getCurrentPosition?callback=1");
            app.run(new String[] {"permission", "allow"});
            // The prompt is granted, then a position delivered; the answer carries it under
            // coords.
            app.run(new String[] {"location", "42.5", "-71.25"});
            assertTrue(shadowOf(app.webView()).getLastEvaluatedJavascript(),
                    shadowOf(app.webView()).getLastEvaluatedJavascript().startsWith("kurogo.nativeAPICallback(1, null, {\"coords\":{\"latitude\":42.5,\"longitude\":-71.25,"));
            // the user takes the permission back
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            // With the permission revoked the prompt comes back, and a denial answers code 3.
            send(app, "geolocation/getCurrentPosition?callback=2");
            app.run(new String[] {"permission", "deny"});
            assertTrue(shadowOf(app.webView()).getLastEvaluatedJavascript().startsWith("kurogo.nativeAPICallback(2, {\"code\":3,"));
        }
    }

    private static long hellos(AppDriver app) {
        // Counts the hello requests the test server has logged so far.
        return app.server.requests().stream().filter(p -> p.endsWith("/kurogo/hello.json")).count();
    }

    @Test
    public void pageStateAndBack() throws Exception {
        try (AppDriver app = onBridgePage()) {
            String state = h.a.site.Site.stateHash;
            long before = hellos(app);
            // The current state hash sends no new hello.
            send(app, "page/statechange?statehash=" + state);
            assertEquals(before, hellos(app));
            // a page that saw the site's state change makes the app ask for it again
            send(app, "page/statechange?statehash=changed");
            assertTrue(hellos(app) > before);
            assertEquals(state, h.a.site.Site.stateHash);

            // Back from the bridge page returns to the home page loaded at launch.
            send(app, "navigation/back");
            assertTrue(WebEngine.page(app.webView())[0].startsWith("http://127.0.0.1:" + app.server.port() + "/campus/home"));
        }
    }

    @Test
    public void calendarTimes() {
        // Both strings name the same instant, in UTC and two hours ahead, so they give the same
        // milliseconds.
        assertEquals(1904119200000L, CalendarBridgeHandler.parseTime("2030-05-04T10:00:00Z"));
        assertEquals(1904119200000L, CalendarBridgeHandler.parseTime("2030-05-04T12:00:00+02:00"));
        // With no offset the time is read in the default zone, and a bare date means the start of
        // that day there.
        assertEquals(LocalDate.of(2030, 5, 4).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                CalendarBridgeHandler.parseTime("2030-05-04T10:00"));
        assertEquals(LocalDate.of(2030, 5, 4).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                CalendarBridgeHandler.parseTime("2030-05-04"));
        // Text that is not a time, and null, both give -1.
        assertEquals(-1, CalendarBridgeHandler.parseTime("soon"));
        assertEquals(-1, CalendarBridgeHandler.parseTime(null));
    }
}
