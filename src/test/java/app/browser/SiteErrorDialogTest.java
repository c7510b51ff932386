/*
 * Checks when the splash fragment answers a site-change error with a dialog offering a retry. One
 * splash is shown through UrlRouter, then three errors are fed to its handleSiteChangeError in
 * turn. Each is followed by 300 ms of pumping and a read of the dialog text. The static
 * HelloRequest.helloInFlight flag, set before and cleared between the calls, decides whether the
 * unreadable reply gets the dialog.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.AppDriver;
import app.R;
import app.auth.HelloRequest;
import app.error.ErrorHandler;
import app.jobs.Screen;
import app.navigation.UrlRouter;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welbemex.kurogo.activity.ModuleActivity;

/** Which site errors the splash answers with its retry dialog (job 18's error dialogs). */
@RunWith(RobolectricTestRunner.class)
public class SiteErrorDialogTest {
    @Before
    @After
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void anUnreadableReplyGetsTheRetryDialogUnlessConnectionIsLostOrAHelloIsRunning() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            ModuleActivity activity = app.moduleActivity();
            // a splash of its own that sends no hello
            HelloRequest.helloInFlight = true;
            UrlRouter.showSplash(activity, false);
            SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG);
            ErrorHandler unreadable = ErrorHandler.createError(new IOException("not JSON"));

            // With helloInFlight set, the unreadable reply must leave no dialog, read here as an
            // empty string from Screen.dialog.
            splash.handleSiteChangeError(unreadable);
            app.pump(300);
            assertEquals("", Screen.dialog());

            HelloRequest.helloInFlight = false;
            splash.handleSiteChangeError(new ErrorHandler(113, "", ""));
            app.pump(300);
            assertEquals("", Screen.dialog());

            // The same unreadable error, now with no hello running, is the case that must show the
            // connection text followed by a newline, and a retry button.
            splash.handleSiteChangeError(unreadable);
            app.pump(300);
            String dialog = Screen.dialog();
            assertTrue(dialog, dialog.contains(activity.getString(R.string.error_connection_not_established) + "\n"));
            assertTrue(dialog, dialog.contains(activity.getString(R.string.common_retry)));
        }
    }
}
