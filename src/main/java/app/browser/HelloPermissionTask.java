/*
 * Runnable that decides, after the hello step, whether to leave the splash or ask for fine
 * location. If the app prefs say geolocation is not required, it hides the splash. If permission
 * is missing and no refusal has been recorded, it asks for it, through a rationale dialog when the
 * platform wants one. Otherwise it hides the splash unless an alert is already showing.
 */
package app.browser;

import android.Manifest;
import android.content.DialogInterface;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.settings.KurogoSettings;
import app.util.AlertFactory;
import app.util.PermissionUtils;

import welbemex.kurogo.activity.ModuleActivity;

public class HelloPermissionTask implements Runnable {
    public final SplashFragment fragment;
    public final ModuleActivity activity;

    public HelloPermissionTask(final SplashFragment fragment, final ModuleActivity activity)
    {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // When app prefs are null, this test fails and geolocation is treated as required.
        if (KurogoSettings.getAppPrefs() != null &&
                !KurogoSettings.getAppPrefs().getBoolean("AppRequiresGeolocation", false)) {

            // the app does not require geolocation
            fragment.hideSplash(activity);
        }
        else if(!PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !KurogoSettings.loadGlobalBoolean("locationPermissionsRefused", false)) {
            Log.e(SplashFragment.TAG, "OKHello callback, location permission request");

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Accepting asks the system for permission. Refusing records the refusal globally
                // and fetches the site without location.
                AlertFactory.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dlg, int index) {
                        dlg.dismiss();
                        PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, fragment.permissionCallback);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dlg, int index) {
                        KurogoSettings.saveGlobalBoolean("locationPermissionsRefused", true);
                        dlg.dismiss();
                        SplashFragment.fetchSite(activity);
                    }
                });
            } else {
                // Without a rationale, the system prompt is shown directly, and its result goes to
                // the fragment's permissionCallback.
                PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, fragment.permissionCallback);
            }
        }
        else if (!AlertFactory.alertShowing) {
            fragment.hideSplash(activity);
        }
    }
}
