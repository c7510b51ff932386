/*
 * Drives the launched app through links and back presses and checks which page back lands on when
 * a link names its navigation parent. The page shown is read from the WebView through WebEngine,
 * and the fragment back stack is read by entry names, which the last case shows to be the routed
 * URLs with their type parameter appended.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentManager;
import app.AppDriver;
import app.WebEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welbemex.kurogo.activity.ModuleActivity;

/** Back by a page's navigation parent: the site home, the page's navigation group, or a parent URL. */
@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest {
    @Before
    public void newProcess() throws Exception {
        // Each test starts from a new process, so site state and the back stack do not carry over
        // between tests.
        AppDriver.newProcess();
    }

    private static String shown(AppDriver app) {
        return WebEngine.page(app.webView())[0];
    }

    private static String stack(ModuleActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        StringBuilder names = new StringBuilder();
        // Each name is followed by a space, so callers trim before matching the end of the stack.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) names.append(fm.getBackStackEntryAt(i).getName()).append(' ');
        return names.toString();
    }

    @Test
    public void backGoesToTheNavigationParent() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            ModuleActivity activity = app.moduleActivity();
            String base = "http://127.0.0.1:" + app.server.port() + "/campus";
            // The first page after launch is the site home, which the "site" parent returns to.
            String home = shown(app);

            app.run(new String[] {"link", base + "/news"});
            app.run(new String[] {"link", base + "/about?_kgourl_navigationparent=site"});
            app.run(new String[] {"back"});
            // Parent "site" goes straight to the home page even though news was opened in between.
            assertEquals(home, shown(app));

            // news is in the navigation group "main", whose link is the home page
            app.run(new String[] {"link", base + "/news?_kgourl_navigationparent=module"});
            app.run(new String[] {"back"});
            assertTrue(shown(app).startsWith(base + "/home"));

            app.run(new String[] {"link", base + "/news"});
            app.run(new String[] {"link", base + "/about"});
            // The parent URL is encoded so that its own characters stay within the one parameter
            // value.
            app.run(new String[] {"link", base + "/about?_kgourl_navigationparent=" + android.net.Uri.encode(base + "/news")});
            app.run(new String[] {"back"});
            assertTrue(shown(app).startsWith(base + "/news"));
            assertTrue(stack(activity), stack(activity).trim().endsWith("/news?_kgourl_type=web"));
            // Going back to the parent URL pops the about entries instead of pushing news again,
            // so news ends the stack and no about entry is left.
            assertTrue(stack(activity), !stack(activity).contains("/about"));
        }
    }
}
