/*
 * Checks that links the app does not show itself leave it as intents, which AppDriver records in
 * outsideIntents, while the web page stays as it was. Robolectric's package manager shadow is
 * first given two activities: one whose filter has the intent URL's scheme with the default and
 * browsable categories, and one whose filter has the native app link's scheme with browsable only.
 * A tel link, an intent URL and a native app reference are then followed in turn, each checked
 * through the last recorded intent.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import app.AppDriver;
import app.WebEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 6: outside schemes and apps (tel, intent URLs) go to the device's apps as intents. */
@RunWith(RobolectricTestRunner.class)
public class OutsideLinksJobTest {
    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void telAndIntentLinksStartTheDevicesApps() throws Exception {
        // the device has the scanner app of the page's intent URL
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName scanner = new ComponentName("org.example.scanner", "org.example.scanner.Scan");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("exscan");
        // The activity is registered first so the filter added next has a component to belong to.
        pm.addActivityIfNotPresent(scanner);
        pm.addIntentFilterForActivity(scanner, filter);
        // and a map app that takes only browsable links, with no default category
        ComponentName map = new ComponentName("org.example.map", "org.example.map.Spot");
        IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
        browsable.addCategory(Intent.CATEGORY_BROWSABLE);
        browsable.addDataScheme("exmap");
        pm.addActivityIfNotPresent(map);
        pm.addIntentFilterForActivity(map, browsable);
        try (AppDriver app = AppDriver.launch()) {
            String home = WebEngine.page(app.webView())[0];

            app.run(new String[] {"link", "tel:+15555550100"});
            // The last entry is the intent this link produced; outsideIntents also keeps the
            // earlier ones.
            Intent call = app.outsideIntents.get(app.outsideIntents.size() - 1);
            assertEquals(Intent.ACTION_VIEW, call.getAction());
            assertEquals("tel:+15555550100", call.getDataString());
            assertEquals("com.android.dialer", call.getComponent().getPackageName());

            app.run(new String[] {"link", "intent://scan/#Intent;scheme=exscan;package=org.example.scanner;end"});
            Intent scan = app.outsideIntents.get(app.outsideIntents.size() - 1);
            assertEquals("exscan://scan/", scan.getDataString());
            assertEquals(scanner, scan.getComponent());

            // a native app link the map app takes: the system's chooser offers it
            app.run(new String[] {"link", "http://localhost:8642/outside/spot?_kgourl_type=native_app&_kgourl_nativeappreference=exmap%3A%2F%2Fspot%2F7"});
            Intent chooser = app.outsideIntents.get(app.outsideIntents.size() - 1);
            // The map filter lacks CATEGORY_DEFAULT, and the test expects a chooser whose initial
            // intents name the map component.
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("exmap://spot/7", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
            assertEquals(map, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getComponent());
            // the app's page stays as it was
            assertEquals(home, WebEngine.page(app.webView())[0]);
        }
    }
}
