/*
 * handle first sends any path other than getCurrentPosition to UnsupportedBridgeHandler, then asks
 * PermissionUtils for fine location. Denial answers ERROR_PERMISSION_DENIED. A grant registers a
 * listener with LocationTracker; its first location is passed, on the UI thread, to replyLocation,
 * which builds the JSON and replies through the base class.
 */
package app.bridge;

import android.Manifest;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationListener;

import app.kgo.url.KgoUrlAlias;
import app.util.PermissionRequest;
import app.util.PermissionUtils;
import h.a.site.LocationTracker;

import org.json.JSONException;
import org.json.JSONObject;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * geolocation/getCurrentPosition?callback: asks for the location permission when needed, waits
 * for the next location from {@link LocationTracker} and answers it in the shape of the web's
 * Position: {"coords": {"latitude", "longitude", "accuracy"[, "altitude"]}, "timestamp"}.
 */
public class GeolocationBridgeHandler extends BridgeHandler {

    public GeolocationBridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void handle() {
        // Any other geolocation command, e.g. geolocation/watchPosition, is answered by
        // UnsupportedBridgeHandler instead.
        if (!"/getCurrentPosition".equals(request.getPath())) {
            new UnsupportedBridgeHandler(request, activity).handle();
            return;
        }

        PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                new PermissionRequest.PermissionCallback() {
                    @Override
                    public void onDenied() {
                        replyError(ERROR_PERMISSION_DENIED, "Permission denied", "Location permission denied");
                    }

                    @Override
                    public void onGranted() {
                        // The answered flag belongs to this one listener, so each command gets at
                        // most one reply even if more locations arrive.
                        LocationTracker.getInstance().requestLocation(activity, new LocationListener() {
                            // Only the first location reported answers the page.
                            boolean answered = false;

                            @Override
                            public void onLocationChanged(Location location) {
                                if (!answered) {
                                    answered = true;
                                    // The location may arrive off the UI thread.
                                    activity.runOnUiThread(() -> replyLocation(location));
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Builds the reply from the location's fields; if a put fails, the partly filled position is
     * still sent so the page is answered.
     */
    public void replyLocation(Location location) {
        JSONObject position = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            // Altitude is left out, not sent as 0, when the fix has none, so the page must treat
            // it as optional.
            if (location.hasAltitude()) {
                coords.put("altitude", location.getAltitude());
            }
            position.put("coords", coords);
            position.put("timestamp", location.getTime());
        } catch (JSONException e) {
            Log.w(TAG, "Unable to build position: " + e);
        }
        reply(position);
    }
}
