/*
 * An activity-based plugin, plus helpers that end the current toolbar screen and return a URL to
 * the activity that started it. Both helpers put the URL under the "url" extra, set result code
 * 111, fade out and finish. finishIfDifferent first skips all of that when the plugin found for
 * the URL is backed by the same activity class.
 */
package app.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.valrolin.ToolbarHost;
import app.settings.PluginManager;
import app.kgo.url.KgoUrlAlias;

public class ActivityPlugin extends Plugin {
    public Bundle extras = null;

    public ActivityPlugin(String name, String version, Class<? extends Context> componentClass) {
        super(name, version, componentClass);
    }

    public static boolean finishIfDifferent(ToolbarHost toolbarHost, KgoUrlAlias kgoUrlAlias) {
        Plugin plugin = PluginManager.findPluginForRequest(kgoUrlAlias);
        // Compares simple class names only, so two classes with the same simple name in different
        // packages count as the same screen.
        if (plugin != null && plugin instanceof ActivityPlugin && ((ActivityPlugin) plugin).componentClass.getSimpleName().equals(toolbarHost.getClass().getSimpleName())) {
            Log.w("ActivityPlugin", "user selected the current item from the menu");
            return false;
        }
        Intent intent = new Intent();
        intent.putExtra("url", kgoUrlAlias.getUrl());
        toolbarHost.setResult(111, intent);
        toolbarHost.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        toolbarHost.finish();
        return true;
    }

    public static void finishWithUrl(ToolbarHost toolbarHost, KgoUrlAlias kgoUrlAlias) {
        Intent intent = new Intent();
        intent.putExtra("url", kgoUrlAlias.getUrl());
        toolbarHost.setResult(111, intent);
        toolbarHost.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        toolbarHost.finish();
    }
}
