/*
 * Opens the navigation drawer and checks its rows against the menus the campus site serves, then
 * taps rows and checks where the WebView lands. Rows are found by walking the drawer's list view
 * and keeping each view tagged under R.id.left_drawer_list, keyed by title in the order met.
 * Midway, alice signs in through a form, and the page's kgobridge statechange link is followed so
 * the drawer shows the signed-in user menu. A last tap on an outside item must be logged once by
 * the test server's outbound-links record, with its module, command, text and area.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import app.AppDriver;
import app.R;
import app.WebEngine;
import app.auth.HelloRequest;
import app.auth.ServerRequest;
import app.settings.KurogoSettings;
import h.a.site.Site;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: the drawer's menus from the stand-in, themed rows and icons, taps, outbound-link reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerJobTest {
    /**
     * Resets static settings and request markers that earlier tests in the same JVM may have set,
     * then builds a Site for the root server.
     */
    @Before
    public void cleanStart() throws Exception {
        // If clearing the base URL throws MalformedURLException, the exception is ignored and the
        // rest of the reset still runs.
        try { Site.setBaseUrl(""); } catch (MalformedURLException cleared) { }
        KurogoSettings.lastRootServer = null;
        KurogoSettings.appVersion = null;
        KurogoSettings.useLegacyNavigation = null;
        KurogoSettings.supportsExternalLinkAnalytics = null;
        HelloRequest.helloInFlight = false;
        ServerRequest.inProgressUrls.clear();
        new Site(KurogoSettings.getRootServer());
    }

    @Test
    public void drawerShowsServerMenusOpensItemsAndReportsOutboundLinks() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            app.run(new String[] {"drawer"});
            Map<String, View> rows = rows(app.moduleActivity().listView);
            // campus (2.13.0) through navigation.json: the user menu signed out, then the navigation menu
            assertEquals(Arrays.asList("Sign in", "Home", "About", "News", "City news", "Downtown"), new ArrayList<>(rows.keySet()));
            View home = rows.get("Home");
            // the campus theme: textColor, itemBackgroundColor
            assertEquals(0xFF1A237E, ((TextView) home.findViewById(R.id.navmenuItemTitle)).getCurrentTextColor());
            assertEquals(0xFFF5F5F5, ((ColorDrawable) home.getBackground()).getColor());
            ImageView icon = home.findViewById(R.id.navmenuItemIcon);
            assertTrue(icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null);
            // News has no icon, so its icon view is hidden entirely instead of showing empty.
            assertEquals(View.GONE, rows.get("News").findViewById(R.id.navmenuItemIcon).getVisibility());

            // A plain index counts navigation-menu rows, so 1 is About even though Sign in is
            // shown above Home; a u prefix, as in u0, picks a user-menu row.
            app.run(new String[] {"tap", "1"});
            assertTrue(WebEngine.page(app.webView())[0].endsWith("/campus/about"));

            // the user menu follows the session once the app learns the state changed
            app.run(new String[] {"drawer"});
            app.run(new String[] {"tap", "u0"});
            app.run(new String[] {"form", "username=alice", "password=wonderland"});
            app.run(new String[] {"link", Site.baseUrl + "/bridge"});
            String stateChange = null;
            // If several statechange links are present, the last one is kept; none leaves null and
            // fails the next assertion.
            for (String[] l : WebEngine.links(app.webView())) if (l[0].startsWith("kgobridge://page/statechange")) stateChange = l[0];
            assertNotNull(stateChange);
            app.run(new String[] {"link", stateChange});
            app.run(new String[] {"drawer"});
            rows = rows(app.moduleActivity().listView);
            // Only the first three rows are checked: the two signed-in user rows, then the
            // navigation menu starting at Home.
            assertEquals(Arrays.asList("Messages", "Sign out", "Home"), new ArrayList<>(rows.keySet()).subList(0, 3));

            // an outside link, reported as the hello's outbound-links capability asks
            app.run(new String[] {"tap", "4"});
            assertTrue(WebEngine.page(app.webView())[0].contains("/outside/news"));
            assertEquals(1, app.server.outboundLinks().size());
            Map<String, String> link = app.server.outboundLinks().get(0);
            assertEquals("http://localhost:" + app.server.port() + "/outside/news", link.get("url"));
            // The four fields are joined with spaces so a single assertion covers them all.
            assertEquals("bridge index City news Outside site navmenu",
                    link.get("module") + " " + link.get("command") + " " + link.get("text") + " " + link.get("area"));
        }
    }

    /** The drawer's rows that open an item, by title, in the order shown. */
    private static Map<String, View> rows(ViewGroup group) {
        // Insertion order keeps the drawer's order; a repeated title keeps its first position but
        // maps to the later row.
        Map<String, View> rows = new LinkedHashMap<>();
        List<View> found = new ArrayList<>();
        collect(group, found);
        for (View row : found) rows.put(((TextView) row.findViewById(R.id.navmenuItemTitle)).getText().toString(), row);
        return rows;
    }

    private static void collect(View view, List<View> out) {
        // A tagged view is taken whole and its children are not searched.
        if (view.getTag(R.id.left_drawer_list) != null) out.add(view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
