package h.a.site;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.application.KurogoApplication;

/**
 * The device's location for the site requests. Keeps the last location and the query parameters
 * sent with hello, locatesite, siteconfig and navigation ("lat" and "lon", plus any that a server
 * prompt sets), hands the next location to whoever asks for one, and runs continuous updates when
 * the app requires geolocation. Locations come from the platform's GPS and network providers.
 */
public final class LocationTracker {
    private static final String TAG = "LocationTracker";

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static LocationTracker instance;

    /**
     * The parameters of the site requests; a location overwrites "lat" and "lon" and leaves the
     * other keys as they are.
     */
    private final Map<String, List<String>> params = new ConcurrentHashMap<>();

    /**
     * Waiting for the next location; each one is told once and then dropped.
     */
    private final List<LocationListener> pendingListeners = new ArrayList<>();

    /**
     * Known locations are posted through this handler, so listeners always hear on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because it is written on the main thread and read by hasLocation from any thread.
     */
    private volatile Location lastLocation;

    /**
     * Continuous updates were started; they keep the platform listener registered.
     */
    private volatile boolean updating;

    /**
     * The platform listener is registered with the providers.
     */
    private boolean listening;

    private LocationManager platformManager;

    private final android.location.LocationListener platformListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static synchronized LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    /**
     * The query parameters for a location: "lat" and "lon" in decimal degrees; none for null.
     */
    public static Map<String, List<String>> buildLocationParams(Location location) {
        Map<String, List<String>> result = new HashMap<>();
        if (location != null) {
            // BigDecimal's plain string avoids the exponent form a double can print. For example,
            // 1.0E-4 becomes 0.0001.
            result.put("lat", Collections.singletonList(BigDecimal.valueOf(location.getLatitude()).toPlainString()));
            result.put("lon", Collections.singletonList(BigDecimal.valueOf(location.getLongitude()).toPlainString()));
        }
        return result;
    }

    /**
     * The current parameters of the site requests; callers may add to them.
     */
    public Map<String, List<String>> getParams() {
        return params;
    }

    public boolean hasLocation() {
        return lastLocation != null;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Keeps the location current for as long as the app runs.
     */
    public void startUpdates() {
        updating = true;
        listen(KurogoApplication.instance);
    }

    /**
     * Looks the location up once, for the parameters of the next requests.
     */
    public void requestLocation() {
        requestLocation(KurogoApplication.instance, null);
    }

    /**
     * Tells the listener the next location, on the main thread: at once when the platform already
     * knows one, else when a provider reports one.
     */
    public void requestLocation(Context context, LocationListener listener) {
        if (listener != null) {
            synchronized (this) {
                // The listener is queued before the lookup, so a known location posted right after
                // still reaches it.
                pendingListeners.add(listener);
            }
        }
        final Location known = lastKnownLocation(context);
        if (known != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted rather than called, so the listener hears on the main thread after
                    // requestLocation has returned.
                    onLocation(known);
                }
            });
        } else {
            listen(context);
        }
    }

    private void onLocation(Location location) {
        if (location == null) {
            return;
        }
        lastLocation = location;
        // Only "lat" and "lon" are replaced. Parameters set by a server prompt stay.
        params.putAll(buildLocationParams(location));

        List<LocationListener> listeners;
        synchronized (this) {
            // The list is copied and cleared under the lock, and listeners are called outside it.
            // A listener that asks again waits for the next location.
            listeners = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
            if (!updating) {
                // A one-off lookup stops the providers once it is answered. Continuous updates
                // keep them running.
                stopListening();
            }
        }
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    private synchronized LocationManager platform(Context context) {
        if (platformManager == null && context != null) {
            platformManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        return platformManager;
    }

    /**
     * The newest location the enabled providers know, or null.
     */
    private Location lastKnownLocation(Context context) {
        LocationManager manager = platform(context);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Across providers, the fix with the newest time wins.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission: " + e.getMessage());
        }
        return best;
    }

    private synchronized void listen(Context context) {
        LocationManager manager = platform(context);
        // The flag prevents registering the same listener twice on repeated calls.
        if (listening || manager == null) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                    // A minimum time and distance of 0 report every fix. If no provider is
                    // enabled, listening stays false and a later call tries again.
                    manager.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
                    listening = true;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission: " + e.getMessage());
        }
    }

    private synchronized void stopListening() {
        // A null manager means listen never obtained one, so there is nothing to remove.
        if (listening && platformManager != null) {
            platformManager.removeUpdates(platformListener);
            listening = false;
        }
    }
}
