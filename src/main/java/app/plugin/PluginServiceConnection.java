/*
 * Copies the Service carried by a PluginBinder into its ServicePlugin when the binding connects.
 * Other binder types are ignored, and disconnection leaves the stored service unchanged.
 */
package app.plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PluginServiceConnection implements ServiceConnection {
    public final ServicePlugin plugin;

    public PluginServiceConnection(ServicePlugin servicePlugin) {
        this.plugin = servicePlugin;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (iBinder instanceof PluginBinder) {
            this.plugin.service = ((PluginBinder) iBinder).service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
