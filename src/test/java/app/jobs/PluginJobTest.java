package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.AppDriver;
import app.SamplePlugin;
import app.WebEngine;
import app.settings.PluginManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: a native plugin found from the package info, bound, launched, and asked for by pages. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobTest {

    @After
    public void forgetPlugins() {
        // the plugin tables are static: other tests start without the sample plugin
        PluginManager.pluginActivities.clear();
        PluginManager.pluginServices.clear();
        PluginManager.boundServices.clear();
    }

    @Test
    public void pluginIsFoundBoundLaunchedAndAnswered() throws Exception {
        SamplePlugin.install("2.0");
        // what the app's start runs (the plugin is installed after Robolectric created the app)
        PluginManager.loadPlugins();
        try (AppDriver app = AppDriver.launch()) {
            String base = "http://127.0.0.1:" + app.server.port() + "/campus";
            // The plugin path is URL-encoded: /sample/start?id=7, whose id reaches the plugin's
            // intent.
            app.run(new String[] {"link", base + "/about?_kgourl_type=external&_kgourl_nativeplugin=/sample/start%3Fid%3D7"});
            assertTrue(app.topActivity() instanceof SamplePlugin.Screen);
            assertEquals("7", app.topActivity().getIntent().getStringExtra("id"));
            app.run(new String[] {"press", "1"}); // "Open news": result 111 with its URL
            assertEquals(base + "/news", WebEngine.page(app.webView())[0]);
            // the bound service was told of the activity's start again, with the page it showed
            String last = SamplePlugin.Service.starts.get(SamplePlugin.Service.starts.size() - 1);
            // Each start entry begins with the activity's name and then the page URL.
            assertTrue(last, last.startsWith("ModuleActivity " + base + "/home"));

            app.run(new String[] {"link", "kgobridge://plugin_exists/sample?callback=7"});
            // The callback id from the URL comes back as the first argument, null as the error and
            // the result object last.
            assertEquals("kurogo.nativeAPICallback(7, null, {\"exists\":true})", shadowOf(app.webView()).getLastEvaluatedJavascript());
            // An unknown plugin answers exists false, not an error.
            app.run(new String[] {"link", "kgobridge://plugin_exists/nosuch?callback=8"});
            assertEquals("kurogo.nativeAPICallback(8, null, {\"exists\":false})", shadowOf(app.webView()).getLastEvaluatedJavascript());
        }
    }
}
