/*
 * Runnable posted to the UI thread by requestLocationPermission when location services are off or
 * permission is missing. With services off, it shows the location-services alert. With services
 * on, permission missing and no recorded refusal, it shows the rationale dialog wired to
 * PermissionGrantedListener and PermissionRefusedListener, or requests permission directly. In
 * every other case it does nothing.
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
import welbemex.kurogo.application.KurogoApplication;

public class LocationPermissionTask implements Runnable {
    public final SplashFragment fragment;
    public final ModuleActivity activity;

    public LocationPermissionTask(final SplashFragment fragment, final ModuleActivity activity)
    {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // location services are off: show the settings alert
        if(!PermissionUtils.isLocationEnabled(activity)) {
            AlertFactory.showLocationServicesDialog(activity, new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dlg, int index) {
                    // continue without location
                    dlg.dismiss();
                    // If the app is no longer in the foreground when the button is pressed, no
                    // refusal is saved and no site fetch starts.
                    if (KurogoApplication.isInForeground()) {
                        Log.w(SplashFragment.TAG, "continue without location services/permission");

                        KurogoSettings.saveGlobalBoolean("locationPermissionsRefused", true);
                        // The site is fetched for whichever activity the application reports as
                        // current, not for the activity captured in this task.
                        SplashFragment.fetchSite((ModuleActivity) KurogoApplication.instance.getCurrentActivity());
                    }
                }
            });
        }
        else if(!PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !KurogoSettings.loadGlobalBoolean("locationPermissionsRefused", false)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertFactory.showLocationPermissionDialog(activity, new PermissionGrantedListener(this),
                        new PermissionRefusedListener(this));
            } else {
                PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, fragment.permissionCallback);
            }
        }
    }
}
