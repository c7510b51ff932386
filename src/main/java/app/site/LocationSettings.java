package app.site;

import android.content.SharedPreferences;

import app.settings.KurogoSettings;

/**
 * The site's geolocation setting from the hello capabilities.
 */
public class LocationSettings {

    /**
     * Stores whether the site wants the device's location kept current; the app reads it as
     * "AppRequiresGeolocation" from the app prefs (the splash, the hello task and every activity
     * start location updates when it is set). Nothing is stored without app prefs.
     */
    public static void setContinuousGeolocation(boolean continuous) {
        SharedPreferences prefs = KurogoSettings.getAppPrefs();
        if (prefs != null) {
            // apply() writes to disk in the background, but readers of these prefs in this process
            // see the new value at once.
            prefs.edit().putBoolean("AppRequiresGeolocation", continuous).apply();
        }
    }
}
