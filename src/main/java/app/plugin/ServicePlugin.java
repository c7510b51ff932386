/*
 * A service-based plugin holding its ServiceConnection and the bound Service, which
 * PluginServiceConnection fills in on connection.
 */
package app.plugin;

import android.app.Service;
import android.content.ServiceConnection;

public class ServicePlugin extends Plugin {
    public ServiceConnection connection;
    public Service service;

    public ServicePlugin(String name, String version, Class<? extends Service> componentClass) {
        super(name, version, componentClass);
    }
}
