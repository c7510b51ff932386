package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.AppDriver;
import app.WebEngine;
import app.browser.BaseWebFragment;
import app.browser.WebViewFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welbemex.kurogo.activity.ModuleActivity;

/** Job 4: pages and links in the app, page options from headers, back by navigation parent. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobTest {
    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    /**
     * Root of the campus site on the driver's local server, whose port is known only at run time.
     */
    static String base(AppDriver app) {
        return "http://127.0.0.1:" + app.server.port() + "/campus";
    }

    @Test
    public void linkOpensANewPageFragmentAndBackFollowsItsNavigationParent() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            ModuleActivity activity = app.moduleActivity();
            BaseWebFragment home = activity.getContentFragment();
            assertTrue(home.refreshLayout.isEnabled()); // home: X-Kurogo-Page-PullToRefresh true

            app.run(new String[] {"link", base(app) + "/about"});
            WebViewFragment about = (WebViewFragment) activity.getContentFragment();
            String aboutTag = about.getTag();
            assertNotSame(home, about);
            assertTrue(WebEngine.page(about.webView)[1].contains("<title>About</title>"));
            assertEquals("info", about.pageOptions.navGroup); // the page's headers
            assertFalse(about.refreshLayout.isEnabled());
            // Two entries: the home fragment and the about fragment pushed on top of it.
            assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

            app.run(new String[] {"back"}); // no navigation parent: one step back
            assertSame(home, activity.getContentFragment());
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

            // The kgo link is expected to end at the same http address and the same fragment tag
            // as the plain about link.
            app.run(new String[] {"link", "kgo://web/about"}); // fetched at its http address on the site
            assertEquals(base(app) + "/about", WebEngine.page(activity.getContentFragment().webView)[0]);
            assertEquals(aboutTag, activity.getContentFragment().getTag()); // as the plain link's
            app.run(new String[] {"back"});
            assertSame(home, activity.getContentFragment());

            app.run(new String[] {"link", base(app) + "/old-about"}); // redirected to about, nothing left open
            assertTrue(WebEngine.page(activity.getContentFragment().webView)[1].contains("<title>About</title>"));
            // Waits up to 3000 ms until HttpAuthJobTest.connectionsIdle holds, so the redirect is
            // shown to leave no connection open.
            assertTrue(app.pumpUntil(HttpAuthJobTest::connectionsIdle, 3000));
            app.run(new String[] {"back"});

            app.run(new String[] {"link", base(app) + "/about?_kgourl_navigationparent=none"});
            assertEquals("none", ((WebViewFragment) activity.getContentFragment()).lastNavParent);
            // With navigation parent none, back has no fragment to return to, so the activity is
            // expected to finish instead of showing home.
            app.run(new String[] {"back"}); // no way back: the activity closes
            assertTrue(activity.isFinishing());
        }
    }
}
