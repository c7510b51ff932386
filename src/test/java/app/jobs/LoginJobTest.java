package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;
import app.AppDriver;
import app.WebEngine;
import app.browser.LoginFragment;
import app.settings.KurogoSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;

/**
 * Job 7: web login and its return, login in a browser tab, sign-out; the WebView and the HTTP
 * client share their cookies (the login page's session cookie, set in the WebView, signs in the
 * app's own page requests).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Taps the first link whose text matches exactly; link[0] is its URL, link[1] its text. Fails,
     * naming the current page, when none matches.
     */
    static void open(AppDriver app, String text) throws Exception {
        for (String[] link : WebEngine.links(app.webView())) {
            if (link[1].equals(text)) {
                app.run(new String[] {"link", link[0]});
                return;
            }
        }
        throw new AssertionError("no link \"" + text + "\" on " + WebEngine.page(app.webView())[0]);
    }

    static String base(AppDriver app) {
        return "http://127.0.0.1:" + app.server.port() + "/campus";
    }

    static void signIn(AppDriver app, String user, String password) throws Exception {
        open(app, "Sign in");
        assertTrue(app.moduleActivity().getContentFragment() instanceof LoginFragment);
        app.run(new String[] {"form", "username=" + user, "password=" + password});
        // Gives the login and its return 1500 ms to finish.
        app.pump(1500);
    }

    /**
     * The app lock timeout kept for the "campus" site; 0 when none is stored.
     */
    static long lockTimeout() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_lock", Context.MODE_PRIVATE)
                .getLong("app-lock-timeout-campus", 0);
    }

    @Test
    public void signsInOnTheLoginPageAndSeesTheProtectedPage() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            // a cancelled sign-in goes back to the page it started from
            open(app, "Sign in");
            // Cancel is a link on the login page itself.
            open(app, "Cancel");
            assertFalse(app.moduleActivity().getContentFragment() instanceof LoginFragment);
            assertTrue(WebEngine.page(app.webView())[0].startsWith(base(app) + "/home"));

            signIn(app, "alice", "wonderland");

            String[] page = WebEngine.page(app.webView());
            assertEquals(base(app) + "/protected", page[0]);
            assertTrue(page[1].contains("Signed in as Alice Liddell (alice)."));
            // the login return API's result is applied: alice's logout token and app lock
            assertTrue(KurogoSettings.getGlobalPrefs().getString("logout-token-campus", "")
                    .startsWith(base(app) + "/kurogo/logout.json?token="));
            // 60000 ms is one minute, the lock the return applied for alice.
            assertEquals(60000, lockTimeout());
        }
    }

    @Test
    public void signsInInABrowserTab() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            open(app, "Sign in in a browser tab");
            assertTrue(app.topActivity() instanceof TabLoginActivity);

            // the user signs in in the browser, which opens the app's login return URL
            app.run(new String[] {"browser", "username=bob", "password=builder"});
            app.pump(1500);

            assertTrue(app.topActivity() instanceof ModuleActivity);
            String[] page = WebEngine.page(app.webView());
            // back on the page the login started from
            assertTrue(page[0].startsWith(base(app) + "/home"));
            assertTrue(page[1].contains("Signed in as Bob Builder"));
        }
    }

    @Test
    public void signOutEndsTheSessionEverywhere() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            signIn(app, "alice", "wonderland");
            // The cookie the login page set in the web view is read back through CookieManager for
            // the site's URL.
            assertTrue(CookieManager.getInstance().getCookie(base(app)).contains("kgosession="));
            // Sign out is opened from the home page, not the protected one.
            open(app, "Campus home");

            open(app, "Sign out");
            app.pump(1500);

            String[] page = WebEngine.page(app.webView());
            assertEquals(base(app) + "/home", page[0]);
            assertTrue(page[1].contains("Not signed in"));
            // Null rather than a shorter string: every cookie for the site is gone.
            assertNull(CookieManager.getInstance().getCookie(base(app)));
            assertFalse(KurogoSettings.getGlobalPrefs().contains("logout-token-campus"));
            // The lock timeout is back to the 0 read when none is stored.
            assertEquals(0, lockTimeout());
            // the protected page asks for a sign-in again
            open(app, "My account (needs sign-in)");
            assertTrue(app.moduleActivity().getContentFragment() instanceof LoginFragment);
        }
    }
}
