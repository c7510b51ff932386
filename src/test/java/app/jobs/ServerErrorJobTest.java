/*
 * Checks that a switch to a site whose server answers with an error, followed by a restart, shows
 * ErrorActivity with the server's own title and message, and that pressing Retry brings up a new
 * error screen with the same texts.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: a server error with its own title and message fills the error screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorJobTest {
    @Before
    @After
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void aSiteThatIsDownShowsTheServersErrorScreenAndRetryShowsItAgain() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            // The switch is made before the restart so the relaunch starts on the annex site.
            app.run(new String[] {"link", "http://127.0.0.1:" + app.server.port() + "/annex?_kgourl_siteswitch=annex&_kgourl_type=site"});
            app.run(new String[] {"restart"});
            android.app.Activity first = assertErrorScreen(app);
            app.run(new String[] {"press", "0"});
            // Compared by identity: retry must give a new ErrorActivity instance, not leave the
            // first one showing.
            assertTrue(assertErrorScreen(app) != first);
        }
    }

    private static android.app.Activity assertErrorScreen(AppDriver app) throws Exception {
        // The wait's result is ignored; if no ErrorActivity comes within 15 s, the class name
        // assertion below fails instead.
        app.pumpUntil(() -> app.topActivity() instanceof welbemex.kurogo.activity.ErrorActivity, 15000);
        assertEquals("ErrorActivity", app.topActivity().getClass().getSimpleName());
        assertTrue(Screen.of(app.topActivity()), Screen.of(app.topActivity())
                .startsWith("The Annex is closed\nThe Annex site is down for maintenance. Please try again later.\nRetry\n"));
        return app.topActivity();
    }
}
