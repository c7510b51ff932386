package app.plugin;

import android.app.Service;
import android.os.Binder;

public class PluginBinder extends Binder {
    public Service service;

    /**
     * This constructor always throws, so the class cannot be created through it.
     */
    public PluginBinder() {
        throw new RuntimeException(PluginBinder.class.getSimpleName() + " must be instantiated with a service");
    }

    /**
     * The binder a plugin service returns from onBind, carrying the service to the app.
     */
    public PluginBinder(Service service) {
        this.service = service;
    }
}
