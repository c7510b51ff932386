package app.navigation;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import app.AppDriver;
import app.settings.KurogoSettings;
import h.a.site.Site;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** kgonative://resetserver forgets what the app kept for every site the server lists (job 17). */
@RunWith(RobolectricTestRunner.class)
public class ResetServerTest {
    @Before
    @After
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void resetClearsTheGlobalPrefsAndThoseOfEveryListedSite() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            SharedPreferences downtown = KurogoSettings.getSitePrefs(Site.siteIdForUrl("http://127.0.0.1:" + app.server.port() + "/downtown"));
            // commit writes synchronously, so the value is stored before the reset runs.
            downtown.edit().putString("LastKnownStateHash", "kept").commit();
            KurogoSettings.saveGlobalBoolean("locationPermissionsRefused", true);
            app.run(new String[] {"link", "kgonative://resetserver"});
            // The map's text is the failure message, showing any key left behind.
            assertTrue(downtown.getAll().toString(), downtown.getAll().isEmpty());
            assertTrue(!KurogoSettings.loadGlobalBoolean("locationPermissionsRefused", false));
        }
    }
}
