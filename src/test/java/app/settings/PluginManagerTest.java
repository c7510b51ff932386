package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.SamplePlugin;
import app.bridge.PluginBridgeHandler;
import app.kgo.url.KgoUrlCreator;
import app.plugin.ActivityPlugin;
import app.plugin.Plugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which plugin answers a request: a page asks for a plugin of at least some version, and the
 * app's plugin of that name answers when its own version is that or higher.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private ActivityPlugin sample;

    @Before
    public void installSample() {
        // The sample plugin is installed at version 2.1; each request below is compared with that.
        SamplePlugin.install("2.1");
        PluginManager.loadPlugins();
        sample = PluginManager.pluginActivities.get("sample");
    }

    @After
    public void forgetPlugins() {
        // The plugin maps are static; they are cleared so the next test loads plugins again.
        PluginManager.pluginActivities.clear();
        PluginManager.pluginServices.clear();
        PluginManager.boundServices.clear();
    }

    private static Plugin forRequest(String url) {
        return PluginManager.findPluginForRequest(KgoUrlCreator.INSTANCE.create(url));
    }

    @Test
    public void versionAskedForByName() {
        assertSame(sample, PluginManager.findPluginByNameAndVersion("sample", "1.5"));
        assertSame(sample, PluginManager.findPluginByNameAndVersion("sample", "2.1"));
        // The "v" prefix and the trailing ".0" are ignored, so v2.1.0 equals 2.1.
        assertSame(sample, PluginManager.findPluginByNameAndVersion("sample", "v2.1.0"));
        assertNull(PluginManager.findPluginByNameAndVersion("sample", "2.2"));
        // Versions compare as numbers, not as text: 10 is above 2.1 although "10" sorts first as a
        // string.
        assertNull(PluginManager.findPluginByNameAndVersion("sample", "10"));
        assertNull(PluginManager.findPluginByNameAndVersion("other", "1"));
        // the bridge: a service plugin is found by its name, but only activity plugins by version
        assertEquals("sample-service", PluginBridgeHandler.findPlugin("sample-service", null).name);
        assertNull(PluginBridgeHandler.findPlugin("sample-service", "1"));
    }

    @Test
    public void versionAskedForByLinks() {
        // Version 2 is at most 2.1, so the link is answered; version 3 is above it, so it is not.
        assertSame(sample, forRequest("kgo://native_plugin/sample/start?_kgourl_version=2"));
        assertNull(forRequest("kgo://native_plugin/sample/start?_kgourl_version=3"));
        // a link without a version asks for version 1
        assertSame(sample, forRequest("kgo://native_plugin/sample/start"));
        // The plugin link is percent-encoded in _kgourl_nativeplugin, and its own query (id=7)
        // becomes the plugin's extras.
        assertSame(sample, forRequest("http://127.0.0.1/campus/about?_kgourl_type=external"
                + "&_kgourl_nativeplugin=http%3A%2F%2F127.0.0.1%2Fsample%2Fstart%3Fid%3D7"));
        assertEquals("7", sample.extras.getString("id"));
        assertSame(sample, forRequest("http://127.0.0.1/campus/about?_kgourl_type=external"
                + "&_kgourl_nativeplugin=kgo%3A%2F%2Fnative_plugin%2Fsample%2Fstart%3F_kgourl_version%3D2.1"));
        // 2.1.1 is above the installed 2.1.
        assertNull(forRequest("http://127.0.0.1/campus/about?_kgourl_type=external"
                + "&_kgourl_nativeplugin=kgo%3A%2F%2Fnative_plugin%2Fsample%2Fstart%3F_kgourl_version%3D2.1.1"));
        // a web link without the plugin parameter is no plugin's
        assertNull(forRequest("http://127.0.0.1/campus/about"));
    }
}
