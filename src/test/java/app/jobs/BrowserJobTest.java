/*
 * Exercises the in-app browser that opens for links carrying _kgourl_type=external, using pages
 * from the local test server. The _kgourl_nativebrowser value picks the fragment: internal gives a
 * BrowserFragment with a bottom bar and back and forward buttons, and internal_page gives a
 * NoNavBrowserFragment with no bottom menu. Bar commands go through AppDriver.run and are checked
 * against the browser's own WebView. Handing a page to the device's browser is read from the last
 * intent AppDriver recorded in outsideIntents.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.AppDriver;
import app.WebEngine;
import app.browser.BrowserFragment;
import app.browser.NoNavBrowserFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: outside pages in the in-app browser with its bar (back, forward, refresh, open outside); the no-nav variant. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobTest {
    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void outsidePageOpensInTheInAppBrowserWithItsBar() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String outside = "http://localhost:" + app.server.port() + "/outside";
            app.run(new String[] {"link", outside + "/news?_kgourl_type=external&_kgourl_nativebrowser=internal"});
            BrowserFragment browser = (BrowserFragment) app.moduleActivity().getContentFragment();
            assertTrue(browser.bottomMenu.isShown());
            // Back starts disabled because the first page has no history in this browser.
            assertFalse(browser.backButton.isEnabled());

            app.run(new String[] {"link", outside + "/weather"}); // a link in the outside page
            assertEquals(outside + "/weather", WebEngine.page(browser.webView)[0]);
            assertTrue(browser.backButton.isEnabled());
            app.run(new String[] {"bar", "back"});
            // startsWith, because the news address still carries its _kgourl_ query parameters.
            assertTrue(WebEngine.page(browser.webView)[0].startsWith(outside + "/news"));
            assertTrue(browser.forwardButton.isEnabled());
            app.run(new String[] {"bar", "external"}); // the page, in the device's browser
            // The last recorded intent is the one the external button just sent.
            Intent view = app.outsideIntents.get(app.outsideIntents.size() - 1);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith(outside + "/news"));

            // Leaving the browser first means the next link opens a new content fragment, the
            // no-nav variant, instead of loading in the old one.
            app.run(new String[] {"back"});
            app.run(new String[] {"link", outside + "/news?_kgourl_type=external&_kgourl_nativebrowser=internal_page"});
            NoNavBrowserFragment page = (NoNavBrowserFragment) app.moduleActivity().getContentFragment();
            assertNull(page.bottomMenu);
            assertEquals("City news", WebEngine.title(page.webView));
        }
    }

    @Test
    public void refreshingADownloadAddressDownloadsWithoutAnError() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String pdf = "http://127.0.0.1:" + app.server.port() + "/campus/files/guide.pdf?_kgourl_download=1";
            app.run(new String[] {"link", "http://localhost:" + app.server.port() + "/outside/news?_kgourl_type=external&_kgourl_nativebrowser=internal"});
            // The download link is followed inside the browser. Refresh must then hand the address
            // to DownloadManager as request 1, with no error dialog.
            app.run(new String[] {"link", pdf});
            app.run(new String[] {"bar", "refresh"}); // the address is handed to the downloads
            assertTrue(DownloadJobTest.request(1).getUri().toString().startsWith(pdf));
            assertEquals("", Screen.dialog());
        }
    }
}
