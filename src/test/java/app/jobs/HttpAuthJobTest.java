package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import app.AppDriver;
import app.R;
import app.WebEngine;
import app.auth.HttpAuthenticator;
import app.auth.HttpClient;
import app.browser.BrowserFragment;
import okhttp3.ConnectionPool;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: HTTP basic and digest challenges answered through the credentials dialog. */
@RunWith(RobolectricTestRunner.class)
public class HttpAuthJobTest {

    /**
     * The credential maps are static and outlive a test; a login stored by an earlier test would
     * answer the challenge and no dialog would appear.
     */
    @Before
    public void noStoredCredentials() {
        HttpAuthenticator.credentialsByUrl.clear();
        HttpAuthenticator.credentialsByRealm.clear();
    }

    /**
     * Returns the latest dialog only while it shows. A dismissed dialog stays the latest, so
     * without the isShowing check a closed dialog would pass for an open one.
     */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Every connection of the app's client is back in its pool: no answer is left open. */
    static boolean connectionsIdle() {
        ConnectionPool pool = HttpClient.getClient().connectionPool();
        // Equal counts mean no connection is in use; with no connections at all this is also true.
        return pool.idleConnectionCount() == pool.connectionCount();
    }

    @Test
    public void challengedPagesOpenThroughTheCredentialsDialog() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String base = "http://127.0.0.1:" + app.server.port() + "/campus";

            // digest, wrong password: the user is told, asked again, and no page is shown
            app.run(new String[] {"link", base + "/vault"});
            assertTrue(dialog() != null);
            // Alice with a password the vault's digest challenge refuses.
            app.run(new String[] {"fill", "alice", "nope"});
            app.run(new String[] {"dialog", "ok"});
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
            assertNotEquals("Vault", WebEngine.title(app.webView()));
            // the refused answer was closed: no connection is left held
            assertTrue(app.pumpUntil(HttpAuthJobTest::connectionsIdle, 3000));
            // cancel: the dialog goes and nothing is shown
            Dialog asked = dialog();
            // The dialog is asked again after the failure; the reference is kept because dialog()
            // returns null once it closes, and isShowing is read on that same object.
            assertTrue(asked != null);
            app.run(new String[] {"dialog", "cancel"});
            assertFalse(asked.isShowing());
            // A cancelled challenge opens no browser fragment.
            assertFalse(app.moduleActivity().getContentFragment() instanceof BrowserFragment);

            // basic: the page shows with the credentials entered
            app.run(new String[] {"link", base + "/staff"});
            assertTrue(dialog() != null);
            app.run(new String[] {"fill", "alice", "wonderland"});
            app.run(new String[] {"dialog", "ok"});
            assertTrue(app.moduleActivity().getContentFragment() instanceof BrowserFragment);
            assertEquals("Staff", WebEngine.title(app.webView()));

            // digest with good credentials
            app.run(new String[] {"back"});
            app.run(new String[] {"link", base + "/vault"});
            app.run(new String[] {"fill", "bob", "builder"});
            app.run(new String[] {"dialog", "ok"});
            assertEquals("Vault", WebEngine.title(app.webView()));
        }
    }

    /** The engine's challenge to a web view's client: true if the client cancelled it. */
    static boolean challengeCancelled(WebView web, String realm) {
        // A one-element array lets the anonymous handler set a flag this method reads, since
        // captured locals must be effectively final.
        boolean[] cancelled = {false};
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            // Says stored credentials may be used; the cancel is then expected only because none
            // are stored.
            @Override public boolean useHttpAuthUsernamePassword() { return true; }
            @Override public void cancel() { cancelled[0] = true; }
        }, "127.0.0.1", realm);
        return cancelled[0];
    }

    @Test
    public void webViewChallengesWithNothingStored() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String base = "http://127.0.0.1:" + app.server.port() + "/campus";
            // a page's challenge with nothing stored and no link tapped is cancelled, not left pending
            assertTrue(challengeCancelled(app.webView(), "Campus Staff"));

            // in the in-app browser the staff page's challenge is cancelled too
            app.run(new String[] {"link", "http://localhost:" + app.server.port() + "/outside/news?_kgourl_type=external&_kgourl_nativebrowser=internal"});
            app.run(new String[] {"link", base + "/staff"});
            // Read after the link: the in-app browser's web view gets this challenge, not the
            // first page's.
            assertTrue(challengeCancelled(app.webView(), "Campus Staff"));
            // the network comes back and the browser loads the page again: the 401 asks for
            // credentials instead of an error
            app.run(new String[] {"bar", "back"});
            app.run(new String[] {"bar", "forward"});
            // Going off and on again makes the browser load the page again, which meets the 401.
            app.run(new String[] {"network", "off"});
            app.run(new String[] {"network", "on"});
            // Passing the dialog text as the message shows what was on screen if the assertion
            // fails.
            assertFalse(Screen.dialog(), Screen.dialog().contains(RuntimeEnvironment.getApplication().getString(R.string.error_connection_not_established)));
            app.run(new String[] {"fill", "alice", "wonderland"});
            app.run(new String[] {"dialog", "ok"});
            assertEquals("Staff", WebEngine.title(app.webView()));
        }
    }
}
