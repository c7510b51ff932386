/*
 * Checks the app with the network turned off and on by the test driver: an offline bar appears, a
 * page visited while online opens again, a page never visited leaves the user on home with a
 * toast, and a start without network still shows home. The last test adds a second network through
 * Robolectric's ConnectivityManager shadow, so losing only one network must not count as going
 * offline. Each test launches through AppDriver, drives it with command strings, and reads the
 * screen through Screen and WebEngine.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import app.AppDriver;
import app.WebEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the offline bar, pages from the cache, and a launch without network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {
    @Before
    @After
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void offlineTheBarShowsAndOnlySavedPagesOpen() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String base = "http://127.0.0.1:" + app.server.port();
            // About is opened while online and news is not, so the test expects only about to open
            // once the network is off.
            app.run(new String[] {"link", base + "/campus/about"});
            app.run(new String[] {"back"});
            app.run(new String[] {"network", "off"});
            assertTrue(Screen.of(app.topActivity()).contains("You are offline. Showing saved content."));
            app.run(new String[] {"link", base + "/campus/about"});
            assertEquals(base + "/campus/about", Screen.page(app));
            app.run(new String[] {"back"});
            // News was never loaded, so the app is expected to stay on the campus home page and
            // show the connection toast; the assertion's message argument prints the actual
            // address on failure.
            app.run(new String[] {"link", base + "/campus/news"});
            assertTrue(Screen.page(app), Screen.page(app).startsWith(base + "/campus/home"));
            assertEquals("The connection to the server could not be established. Check your network connection and try again.",
                    ShadowToast.getTextOfLatestToast());
            app.run(new String[] {"network", "on"});
            assertTrue(!Screen.of(app.topActivity()).contains("You are offline"));
        }
    }

    @Test
    public void aStartWithoutNetworkShowsTheSavedHomePage() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            // The network goes off before the reset, so the start from the splash that follows
            // runs with no network at all.
            app.run(new String[] {"network", "off"});
            // the server reset starts the app again from its splash (hello), now without network
            app.run(new String[] {"link", "kgonative://resetserver"});
            assertTrue(Screen.page(app), Screen.page(app).startsWith("http://127.0.0.1:" + app.server.port() + "/campus/home"));
        }
    }

    @Test
    public void losingWifiWhileOnMobileDataLeavesThePageAsItIs() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            // the device joins mobile data as well as its wifi
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network active at launch stands for the wifi; the second one is a Robolectric
            // shadow network announced as available to every registered callback.
            Network wifi = cm.getActiveNetwork();
            Network mobile = ShadowNetwork.newInstance(2);
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(mobile);
            app.run(new String[] {"link", "http://127.0.0.1:" + app.server.port() + "/campus/news"});
            // The news page's body as shown before the wifi is lost, compared after the pump.
            String shown = WebEngine.page(app.webView())[1];
            // the wifi goes; mobile data stays, so the page the user reads is not loaded again
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(wifi);
            // Gives any reload started by onLost three seconds of looper time, so an unchanged
            // body means none ran.
            app.pump(3000);
            assertEquals(shown, WebEngine.page(app.webView())[1]);
        }
    }
}
