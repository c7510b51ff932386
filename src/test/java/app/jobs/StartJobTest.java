package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;
import app.AppDriver;
import app.R;
import app.WebEngine;
import app.settings.KurogoSettings;
import h.a.site.Site;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import welbemex.kurogo.activity.ModuleActivity;

/** Job 1: splash, hello, site config and theme, menus, push registration, home page shown. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void startGoesFromHelloToTheThemedHomePage() throws Exception {
        // Firebase gave the device a token in an earlier run
        KurogoSettings.saveGlobalString("notifications.gcm.token", "start-token");
        // The home URLs are expected under the app's default URL resource.
        String campus = RuntimeEnvironment.getApplication().getString(R.string.default_url);
        try (AppDriver app = AppDriver.launch()) {
            ModuleActivity activity = app.moduleActivity();
            // hello gave the home URL, and the WebView was handed the home page
            assertTrue(Site.homeUrl.startsWith(campus + "/home"));
            assertTrue(WebEngine.page(app.webView())[0].startsWith(campus + "/home"));
            // site config's theme is on the toolbar, shown with the page's title
            assertTrue(activity.getSupportActionBar().isShowing());
            // The toolbar background must be a ColorDrawable, or the cast fails the test.
            assertEquals(Color.parseColor("#283593"), ((ColorDrawable) activity.toolbar.getBackground()).getColor());
            TextView title = null;
            // Keeps the last TextView child as the title. If there is none, the title stays null
            // and the next assertion throws.
            for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
                if (activity.toolbar.getChildAt(i) instanceof TextView) title = (TextView) activity.toolbar.getChildAt(i);
            }
            assertEquals("Campus", title.getText().toString());
            assertEquals(Color.WHITE, title.getCurrentTextColor());
            // the menus arrived, and the device was registered for push with its token
            assertNotNull(Site.getNavigationMenu());
            assertNotNull(Site.getUserMenu());
            // The token saved before launch must be the one the server received for the device.
            assertTrue(app.server.devices().containsValue("start-token"));
        }
    }
}
