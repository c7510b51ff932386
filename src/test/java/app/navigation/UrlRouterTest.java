package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.AppDriver;
import app.browser.BrowserFragment;
import app.browser.NoNavBrowserFragment;
import app.browser.WebViewFragment;
import app.kgo.url.KgoUrlCreator;
import h.a.site.Site;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welbemex.kurogo.activity.ModuleActivity;

/** The routing rules the page, browser and outside-link jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {
    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    /**
     * Asserts the link was handled, pumps so the intent goes out, and returns the newest outside
     * intent, or null if none was added.
     */
    private static Intent routedOutside(AppDriver app, String url) throws Exception {
        int before = app.outsideIntents.size();
        assertTrue(url, UrlRouter.routeUrl(app.moduleActivity(), KgoUrlCreator.INSTANCE.create(url)));
        app.pump(100);
        // Comparing with the size taken before the call keeps an intent from an earlier link from
        // being returned.
        return app.outsideIntents.size() > before ? app.outsideIntents.get(app.outsideIntents.size() - 1) : null;
    }

    @Test
    public void webLinksStayInTheAppUnlessTheirParametersSendThemOut() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            ModuleActivity activity = app.moduleActivity();
            String base = "http://127.0.0.1:" + app.server.port() + "/campus";
            String outside = "http://localhost:" + app.server.port() + "/outside/news";
            // loaded in the app: plain pages, the in-app browser values, outside pages
            for (String url : new String[] {base + "/about", base + "/about?_kgourl_nativebrowser=internal",
                    outside + "?_kgourl_type=web&_kgourl_nativebrowser=internal_page", outside}) {
                // false means the link stays in the app, and this holds even for the outside page
                // with no parameters.
                assertFalse(url, UrlRouter.routeUrl(activity, KgoUrlCreator.INSTANCE.create(url)));
            }
            // sent to the device's browser
            assertEquals(outside + "?_kgourl_type=web&_kgourl_externalbrowser=1",
                    routedOutside(app, outside + "?_kgourl_type=web&_kgourl_externalbrowser=1").getDataString());
            // Either parameter sends the page out with its URL unchanged, parameters included.
            assertEquals(outside + "?_kgourl_type=web&_kgourl_nativebrowser=external_app",
                    routedOutside(app, outside + "?_kgourl_type=web&_kgourl_nativebrowser=external_app").getDataString());
            // a native app that is not installed: its web address; without a reference: not handled
            assertTrue(routedOutside(app, outside + "?_kgourl_type=native_app&_kgourl_nativeappreference=org.example.none")
                    .getDataString().startsWith(outside));
            // Without an app reference there is nothing to look up, so the router leaves the link
            // unhandled.
            assertFalse(UrlRouter.routeUrl(activity, KgoUrlCreator.INSTANCE.create(outside + "?_kgourl_type=native_app")));
            // an intent URL for an app that is not installed: its page in the store
            assertEquals("market://details?id=org.example.scanner",
                    routedOutside(app, "intent://scan/#Intent;scheme=exscan;package=org.example.scanner;end").getDataString());
            // A mailto link goes out exactly as given.
            assertEquals("mailto:desk@campus.example", routedOutside(app, "mailto:desk@campus.example").getDataString());
        }
    }

    @Test
    public void fragmentFollowsTheLinkTypeAndNavigationParentsResolve() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            ModuleActivity activity = app.moduleActivity();
            String base = "http://127.0.0.1:" + app.server.port() + "/campus";
            String outside = "http://localhost:" + app.server.port() + "/outside/news";
            // A page under the site base gets a page fragment, while an outside page gets a
            // browser fragment.
            assertEquals(WebViewFragment.class, fragmentFor(activity, base + "/about"));
            assertEquals(BrowserFragment.class, fragmentFor(activity, outside));
            assertEquals(BrowserFragment.class, fragmentFor(activity, outside + "?_kgourl_nativebrowser=internal"));
            // internal_page picks the browser without navigation, whereas internal picks the full
            // browser.
            assertEquals(NoNavBrowserFragment.class, fragmentFor(activity, outside + "?_kgourl_nativebrowser=internal_page"));
            // an outside link on the host of the page shown stays in a page fragment
            assertEquals(WebViewFragment.class, fragmentFor(activity,
                    "http://127.0.0.1:" + app.server.port() + "/elsewhere?_kgourl_type=external&_kgourl_nativebrowser=internal"));

            for (String scope : new String[] {"none", "current", "module"}) {
                // These three scopes name no parent URL, so none of them resolves.
                assertNull(UrlRouter.resolveNavParent(KgoUrlCreator.INSTANCE.create(base + "/about?_kgourl_navigationparent=" + scope)));
            }
            // "site" resolves to the home URL that Site holds.
            assertEquals(Site.homeUrl, UrlRouter.resolveNavParent(
                    KgoUrlCreator.INSTANCE.create(base + "/about?_kgourl_navigationparent=site")).getUrl());
            // A URL parent is decoded back to its full form, query included.
            assertEquals(base + "/news?x=1", UrlRouter.resolveNavParent(KgoUrlCreator.INSTANCE.create(
                    base + "/about?_kgourl_navigationparent=" + android.net.Uri.encode(base + "/news?x=1"))).getUrl());
            // With no navigation parent given, a login link's referer URL serves as the parent.
            assertEquals(base + "/news", UrlRouter.resolveNavParent(KgoUrlCreator.INSTANCE.create(
                    base + "/login?_kgologin_referer_url=" + android.net.Uri.encode(base + "/news"))).getUrl());
        }
    }

    private static Class<?> fragmentFor(ModuleActivity activity, String url) {
        // Only the class of the built fragment is compared, so the rest of its state does not
        // matter here.
        return PageNavigator.createFragment(activity, null, null, KgoUrlCreator.INSTANCE.create(url)).getClass();
    }
}
