package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.AppDriver;
import app.settings.KurogoSettings;
import h.a.site.Site;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: switching sites, the server reset (kgonative://resetserver) and a failed switch. */
@RunWith(RobolectricTestRunner.class)
public class SiteSwitchJobTest {
    @Before
    @After
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void switchingToDowntownShowsItsPagesAndMenusAndResetReturnsToCampus() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String base = "http://127.0.0.1:" + app.server.port();
            app.run(new String[] {"link", base + "/downtown?_kgourl_siteswitch=downtown&_kgourl_type=site"});
            // Three seconds of looper time for the switch's requests before the address is read.
            app.pump(3000);
            assertEquals(base + "/downtown", Screen.page(app));
            app.run(new String[] {"drawer"});
            String drawer = Screen.of(app.moduleActivity());
            // Screen lists texts one per line, so this requires the Campus and Switch site entries
            // next to each other, with no News entry from the campus menu.
            assertTrue(drawer, drawer.contains("Campus\nSwitch site"));
            assertFalse(drawer, drawer.contains("News"));

            app.run(new String[] {"link", "kgonative://resetserver"});
            app.pump(3000);
            assertTrue(Screen.page(app), Screen.page(app).startsWith(base + "/campus/home"));
        }
    }

    @Test
    public void aSwitchToASiteThatDoesNotAnswerReturnsToTheDefaultSite() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String base = "http://127.0.0.1:" + app.server.port();
            app.run(new String[] {"link", base + "/nowhere?_kgourl_siteswitch=nowhere&_kgourl_type=site"});
            assertTrue(Screen.dialog(), Screen.dialog().contains("Could not switch sites"));
            // Presses the dialog's neutral button, after which the app is expected to be back on
            // the campus site.
            app.run(new String[] {"dialog", "neutral"});
            assertEquals(base + "/campus", Site.baseUrl);
            // what the app keeps for the site it could not reach holds nothing of the campus site
            String kept = KurogoSettings.getSitePrefs(Site.siteIdForUrl(base + "/nowhere")).getString("SiteInfo", "");
            assertTrue(kept, kept.contains("nowhere") && !kept.contains("campus"));
        }
    }
}
