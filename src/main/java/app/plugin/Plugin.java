/*
 * Describes a component registered through manifest meta-data: its name, its version and the
 * Context subclass that implements it. The two factories read the "com.welbemex.PluginName" and
 * "com.welbemex.PluginVersion" entries from an ActivityInfo or ServiceInfo. They then load the
 * component class by name, giving an ActivityPlugin or a ServicePlugin. Missing meta-data, a
 * missing name or a class that cannot be loaded yields null.
 */
package app.plugin;

import android.app.Service;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.Objects;

public abstract class Plugin {
    public final Class<? extends Context> componentClass;
    public final String name;
    public final String version;

    public Plugin(String name, String version, Class<? extends Context> componentClass) {
        this.name = name;
        this.version = version;
        this.componentClass = componentClass;
    }

    public static ActivityPlugin fromActivityInfo(ActivityInfo activityInfo) {
        if (activityInfo.metaData != null) {
            String name = activityInfo.metaData.getString("com.welbemex.PluginName");
            if (name != null) {
                // As on the service path a missing version entry becomes null; unlike it, this
                // accepts non-string values.
                String version = Objects.toString(activityInfo.metaData.get("com.welbemex.PluginVersion"), null);
                try {
                    // The raw Class cast does no type check, so any loadable class is accepted as
                    // the component.
                    return new ActivityPlugin(name, version, (Class) Class.forName(activityInfo.name));
                } catch (ClassNotFoundException unused) {
                    Log.w("Plugin", "Could not initialize plugin for component: " + activityInfo.name);
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    public static Plugin fromServiceInfo(ServiceInfo serviceInfo) {
        if (serviceInfo.metaData != null) {
            String name = serviceInfo.metaData.getString("com.welbemex.PluginName");
            if (name != null) {
                String version = serviceInfo.metaData.getString("com.welbemex.PluginVersion");
                try {
                    // asSubclass throws ClassCastException when the named class is not a Service,
                    // and that exception is not caught here.
                    return new ServicePlugin(name, version, Class.forName(serviceInfo.name).asSubclass(Service.class));
                } catch (ClassNotFoundException unused) {
                    Log.w("Plugin", "Could not initialize plugin for component: " + serviceInfo.name);
                    return null;
                }
            }
            return null;
        }
        return null;
    }
}
