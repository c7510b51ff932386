package app.bridge;

import android.util.Log;

import app.kgo.url.KgoUrlAlias;

import org.json.JSONException;
import org.json.JSONObject;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * plugin_exists/{name}?callback[&version]: answers {"exists": bool}, whether the app has an
 * activity or service plugin of that name (with a version, an activity plugin whose own version
 * is that version or higher: WebUtils.compareVersions sorts higher versions first).
 */
public class PluginExistsBridgeHandler extends BridgeHandler {

    public PluginExistsBridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void handle() {
        // Uses the same lookup as plugin/, so a service plugin counts as existing even though
        // plugin/ answers it with an error.
        boolean exists = PluginBridgeHandler.findPlugin(getPathSegment(0), request.getQueryValue("version")) != null;
        JSONObject data = new JSONObject();
        try {
            data.put("exists", exists);
        } catch (JSONException e) {
            Log.w(TAG, "Unable to build reply: " + e);
        }
        reply(data);
    }
}
