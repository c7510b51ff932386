package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;

import app.plugin.ActivityLauncher;
import app.plugin.ActivityPlugin;
import app.plugin.PathSegmentReader;
import app.plugin.Plugin;
import app.plugin.PluginServiceConnection;
import app.plugin.ServicePlugin;

import app.util.WebUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

/**
 * PluginManager loads the native (Java) "plugins" available in the app
 * Each plugin is either an {@link ActivityPlugin} (an Activity) or
 * a {@link ServicePlugin} (a Service bound by the app)
 * <p/>
 * This class is also the go-to class for deciding which {@link Plugin} (if any) to use in response to a request
 */
public class PluginManager {

    // Plugin name : plugin object
    public static HashMap<String, ActivityPlugin> pluginActivities;
    public static HashMap<String, ServicePlugin> pluginServices;
    public static HashSet<ServicePlugin> boundServices;

    static {
        pluginActivities = new HashMap<>();
        pluginServices = new HashMap<>();
        boundServices = new HashSet<>();
    }

    public static void loadPlugins() {
        KurogoApplication app = KurogoApplication.instance;
        PackageManager packageManager = app.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("PluginManager", ex.getMessage());
        }

        if (packageInfo != null) {

            // Only the services array is null-checked here. The activities array is iterated
            // directly.
            for (ActivityInfo activityInfo : packageInfo.activities) {
                Plugin plugin = Plugin.fromActivityInfo(activityInfo);
                if (plugin != null) {
                    ((HashMap) pluginActivities).put(plugin.name, plugin);
                    String message = "Plugin mgr: Plugin activity: " + plugin.name + " " + plugin.componentClass.getName();
                }
            }

            if (packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    Plugin plugin = Plugin.fromServiceInfo(serviceInfo);
                    if (plugin instanceof ServicePlugin) {
                        if (((ServicePlugin) plugin).connection == null) {
                            ((ServicePlugin) plugin).connection = new PluginServiceConnection((ServicePlugin) plugin);
                        }
                        Intent intent = new Intent(app, plugin.componentClass);
                        // Every service plugin is bound at load time with BIND_AUTO_CREATE,
                        // whether or not it implements ActivityLauncher.
                        app.bindService(intent, ((ServicePlugin) plugin).connection, Context.BIND_AUTO_CREATE);

                        // Remember which plugins implement ActivityLauncher
                        if (ActivityLauncher.class.isAssignableFrom(plugin.componentClass)) {
                            boundServices.add((ServicePlugin) plugin);
                        }

                        pluginServices.put(plugin.componentClass.getSimpleName(), (ServicePlugin) plugin);
                        String message = "Plugin svc: " + plugin.name + " " + plugin.componentClass.getName();
                    }
                }
            }
        }
    }

    /**
     * Decides whether a given request is handled by a native plugin
     *
     * @param request a KgoUrl comprised of a URL + params (including plugin version if designated)
     * @return the matching Plugin, or null
     */
    public static Plugin findPluginForRequest(KgoUrlAlias request) {
        if ("web".equals(request.getType()) || "external".equals(request.getType())) {
            // Link is classified as web, but maybe we can handle it using a native plugin.
            String pluginName = null;
            String nativePluginKey = "_kgourl_nativeplugin";
            // Check for the presence of the nativeplugin param (e.g. specified by a Kurogo module)
            Map<String, ?> linkParams = request.getPrimaryParams();
            if (linkParams.containsKey(nativePluginKey)) {
                List<String> values = (List<String>) linkParams.get(nativePluginKey);
                // When the parameter repeats, the last value wins.
                pluginName = values.isEmpty() ? null : values.get(values.size() - 1);
            }
            // Find the plugin only if we specified one via a query param, and otherwise fall back to no plugin found
            if (pluginName != null) {
                return findPluginForPath(new PathSegmentReader(Uri.decode(pluginName)));
            }
        } else if ("native_plugin".equals(request.getType())) {
            return findPluginForPath(new PathSegmentReader(request.getPrimaryUrl()));
        }
        return null;
    }

    public static Plugin findPluginForPath(PathSegmentReader segmentReader) {
        String firstSegment = segmentReader.firstSegment();

        // Find the plugin if the plugin name can be properly broken out, otherwise fall back to no plugin found
        ActivityPlugin p = pluginActivities.get(firstSegment);
        if (p != null) {
            Bundle extras = new Bundle();
            KgoUrl urlSegment = segmentReader.link;
            // Links without a version count as version "1".
            String pluginVersion = urlSegment.hasParam("_kgourl_version") ? urlSegment.getQueryValue("_kgourl_version") : "1";
            int result = WebUtils.compareVersions(pluginVersion, p.version);
            // A plugin matches only when the requested version is at least the plugin's own
            // version.
            if (result >= 0) {
                // Extras are reset on the shared plugin object for each lookup, so values from an
                // earlier request are not kept.
                if (!TextUtils.isEmpty(urlSegment.getTargetUrl()) && urlSegment.getQueryParams() != null && !urlSegment.getQueryParams().isEmpty()) {
                    Map<String, List<String>> queryParams = urlSegment.getQueryParams();
                    for (String paramName : queryParams.keySet()) {
                        extras.putString(paramName, urlSegment.getQueryValue(paramName));
                        String message = "plugin param going into Bundle: " + paramName;
                    }
                    p.extras = extras;
                } else {
                    p.extras = null;
                }
                return p;
            }
        }
        String message = "No matching plugin with name: " + segmentReader.firstSegment();
        return null;
    }

    /**
     * @param pluginName a plugin's name
     * @return the matching Plugin, or null
     */
    public static Plugin findPluginByNameAndVersion(String pluginName, String version) {
        Plugin p = pluginActivities.get(pluginName);
        if (p != null) {
            // Same version rule as findPluginForPath, but no extras are set.
            int result = WebUtils.compareVersions(version, p.version);
            if (result >= 0) {
                return p;
            }
        }
        return null;
    }
}
