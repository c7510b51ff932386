package app.bridge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.handler.ActivityResultHandler;
import app.kgo.url.KgoUrlAlias;
import app.plugin.ActivityPlugin;
import app.plugin.Plugin;
import app.plugin.ServicePlugin;
import app.settings.PluginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * plugin/{name}/{command}?callback[&version][&...]: starts the activity plugin of that name with
 * the command and the other query parameters as string extras ("command", and e.g. "id" for
 * &id=7), and answers {"resultCode": code, "extras": {...}} once the plugin's screen closes. A
 * missing plugin, or one that is a service, is answered with an error.
 */
public class PluginBridgeHandler extends BridgeHandler {
    public static final int REQUEST_CODE = 64;

    public PluginBridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void handle() {
        String name = getPathSegment(0);
        String command = getPathSegment(1);
        Plugin plugin = findPlugin(name, request.getQueryValue("version"));
        // Covers both a missing plugin (null) and a service plugin, since only an activity can be
        // started for a result.
        if (!(plugin instanceof ActivityPlugin)) {
            replyError(ERROR_NOT_AVAILABLE, "Plugin not available", "No plugin to start named: " + name);
            return;
        }

        Intent intent = new Intent(activity, plugin.componentClass);
        for (Map.Entry<String, List<String>> param : request.getQueryParams().entrySet()) {
            String key = param.getKey();
            // callback and the _kgourl_ parameters are left out, while version passes through as
            // an extra. Only the first value of a repeated parameter is sent, and a parameter with
            // no values is skipped.
            if (!key.equals("callback") && !key.startsWith("_kgourl_") && !param.getValue().isEmpty()) {
                intent.putExtra(key, param.getValue().get(0));
            }
        }
        // Put after the query parameters, so it overrides a &command= parameter.
        if (command != null) {
            intent.putExtra("command", command);
        }

        startForResult(intent, REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void handleResult(int resultCode, Intent data) {
                JSONObject result = new JSONObject();
                try {
                    result.put("resultCode", resultCode);
                    JSONObject extras = new JSONObject();
                    Bundle bundle = data != null ? data.getExtras() : null;
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            // JSONObject.wrap turns arrays, collections and maps into JSON. A
                            // value it cannot wrap gives null, and put with null leaves the key
                            // out.
                            extras.put(key, JSONObject.wrap(bundle.get(key)));
                        }
                    }
                    result.put("extras", extras);
                } catch (JSONException e) {
                    Log.w(TAG, "Unable to build plugin result: " + e);
                }
                reply(result);
            }
        });
    }

    /**
     * The activity or service plugin of that name; with a version, an activity plugin must pass
     * {@link PluginManager#findPluginByNameAndVersion}.
     */
    public static Plugin findPlugin(String name, String version) {
        if (name == null) {
            return null;
        }
        // With a version, only findPluginByNameAndVersion is asked, so the service plugins are not
        // searched.
        if (version != null) {
            return PluginManager.findPluginByNameAndVersion(name, version);
        }
        // Activity plugins are keyed by name and looked up first.
        Plugin plugin = PluginManager.pluginActivities.get(name);
        if (plugin == null) {
            // Service plugins are kept under their class's simple name, so they are matched by name.
            for (ServicePlugin servicePlugin : PluginManager.pluginServices.values()) {
                if (name.equals(servicePlugin.name)) {
                    return servicePlugin;
                }
            }
        }
        return plugin;
    }
}
