/*
 * Launches the app through AppDriver after choosing which site it starts from, then checks what
 * the start does when hello does not simply succeed: ask for a location, alert about a failed
 * switch or a lost connection, or wait for the network. newProcess resets state before each test.
 * lastSite must run before AppDriver.launch, since the launch starts from the stored site. Results
 * are read from the page WebEngine reports and from the text of the latest showing dialog.
 */
package app.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.AppDriver;
import app.R;
import app.WebEngine;
import app.browser.SplashFragment;
import app.settings.KurogoSettings;
import h.a.site.Site;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The branches the start rests on when hello does not simply succeed. */
@RunWith(RobolectricTestRunner.class)
public class HelloErrorsTest {
    /**
     * Other sites are made by replacing each "campus" in this URL, giving for example the downtown
     * and gone sites below.
     */
    private final String campus = RuntimeEnvironment.getApplication().getString(R.string.default_url);

    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    /** The site used last, as KurogoApplication finds it on a start. */
    private static void lastSite(String url) throws Exception {
        // Stores the URL as root server and builds its Site, so the next launch starts there
        // instead of at the default.
        KurogoSettings.setRootServer(url);
        new Site(url);
    }

    @Test
    public void locationRequiredHelloAsksForLocationAndSendsHelloWithIt() throws Exception {
        // downtown answers hello without lat/lon with error 9
        lastSite(campus.replace("campus", "downtown"));
        try (AppDriver app = AppDriver.launch()) {
            // The start has not finished before a location arrives, so the content frame still
            // holds the splash.
            assertTrue(app.moduleActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SplashFragment);
            app.run(new String[] {"permission", "allow"});
            app.run(new String[] {"location", "40.44", "-79.99"});
            assertTrue(WebEngine.page(app.webView())[0].startsWith(campus.replace("campus", "downtown") + "/home"));
        }
    }

    @Test
    public void unsuccessfulHelloAlertsAndOkGoesBackToTheDefaultSite() throws Exception {
        // a site the server no longer has: 404
        lastSite(campus.replace("campus", "gone"));
        try (AppDriver app = AppDriver.launch()) {
            assertTrue(dialogText().contains(app.moduleActivity().getString(R.string.error_site_switch_failed)));
            // OK is the neutral button; it must fall back to the default site's home with the
            // action bar shown.
            app.run(new String[] {"dialog", "neutral"});
            assertTrue(WebEngine.page(app.webView())[0].startsWith(campus + "/home"));
            assertTrue(app.moduleActivity().getSupportActionBar().isShowing());
        }
        // no server at all: no reply
        AppDriver.newProcess();
        // Nothing answers here, so the connection error is expected instead of the site-switch
        // error.
        lastSite("http://127.0.0.1:9/campus");
        try (AppDriver app = AppDriver.launch()) {
            assertTrue(dialogText().contains(app.moduleActivity().getString(R.string.error_connection_not_established)));
        }
    }

    @Test
    public void launchWithoutNetworkSaysSoAndStartsWhenItIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both calls are needed for the launch to see no network and show the not-connected alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        try (AppDriver app = AppDriver.launch()) {
            assertTrue(dialogText().contains(app.moduleActivity().getString(R.string.error_not_connected)));
            app.run(new String[] {"network", "on"});
            app.pump(2000);
            assertTrue(WebEngine.page(app.webView())[0].startsWith(campus + "/home"));
        }
    }

    /**
     * Gives an empty string when no dialog is showing, so the contains checks fail instead of
     * throwing.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Depth-first walk appending each TextView's text on its own line.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
