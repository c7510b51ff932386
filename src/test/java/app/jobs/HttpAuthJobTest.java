package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import app.AppDriver;
import app.R;
import app.WebEngine;
import app.auth.HttpAuthenticator;
import app.browser.BrowserFragment;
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

    @Before
    public void noStoredCredentials() {
        HttpAuthenticator.credentialsByUrl.clear();
        HttpAuthenticator.credentialsByRealm.clear();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void challengedPagesOpenThroughTheCredentialsDialog() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String base = "http://127.0.0.1:" + app.server.port() + "/campus";

            // digest, wrong password: the user is told, asked again, and no page is shown
            app.run(new String[] {"link", base + "/vault"});
            assertTrue(dialog() != null);
            app.run(new String[] {"fill", "alice", "nope"});
            app.run(new String[] {"dialog", "ok"});
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
            assertNotEquals("Vault", WebEngine.title(app.webView()));
            // cancel: the dialog goes and nothing is shown
            Dialog asked = dialog();
            assertTrue(asked != null);
            app.run(new String[] {"dialog", "cancel"});
            assertFalse(asked.isShowing());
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
}
