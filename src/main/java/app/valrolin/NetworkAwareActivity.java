/*
 * Base activity that keeps a callback registered on the application's network monitor from
 * onCreate to onDestroy and, when connectivity changes, posts a restore or loss task to the UI
 * thread of the current module activity. Static helpers used by those tasks show or hide the
 * offline state of the application's bottom bar loader and the launch error dialog. The bottom bar
 * helpers find their target through getCurrentModuleActivity, so they do nothing without a live
 * module activity. The class also passes lifecycle events on: activity results to the
 * application's event, permission results to the requests pending in PermissionUtils, resume to
 * the location tracker, and start to bound service plugins.
 */
package app.valrolin;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.Observable;

import app.network.NetworkMonitor;
import app.plugin.ActivityLauncher;
import app.plugin.ServicePlugin;
import app.settings.KurogoSettings;
import app.settings.PluginManager;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlCreator;
import app.browser.WebViewFragment;
import app.util.AlertFactory;
import app.util.PermissionRequest;
import app.util.PermissionUtils;
import app.auth.HelloRequest;
import app.browser.BaseWebFragment;
import h.a.site.LocationTracker;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Common base class for Activity subclasses that observe the NetworkMonitor and reflect connectivity changes
 * in the in-app network alerts.
 */
public class NetworkAwareActivity extends AppCompatActivity {
    public static final String TAG = NetworkAwareActivity.class.getSimpleName();

    /**
     * Callback invoked for changes to the NetworkState.
     */
    public Observable.OnPropertyChangedCallback networkListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int netStateId) {
            // Only property id 4 is handled and any other id is ignored. On connect, a restore
            // task is built for the current module activity and posted to that activity's UI
            // thread. On loss, the shared stateless NetworkLostTask is posted instead. The target
            // is whichever module activity is current, not necessarily this instance, and each
            // live instance registers its own callback.
            if (netStateId == 4) {
                // We are connected now: hide the offline UI and reload the current content.
                if (((NetworkMonitor) observable).isConnected()) {
                    ModuleActivity currentModuleActivity = NetworkAwareActivity.getCurrentModuleActivity();
                    if (currentModuleActivity != null) {
                        currentModuleActivity.runOnUiThread(new NetworkRestoredTask(currentModuleActivity));
                    }
                } else {
                    Activity currentActivity = NetworkAwareActivity.getCurrentModuleActivity();
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(NetworkLostTask.INSTANCE);
                    }
                }
            }
        }
    };

    /**
     * Returns null when there is no current activity, when it is finishing, or when it is not a
     * ModuleActivity, so callers only need a null check before touching its UI.
     */
    public static ModuleActivity getCurrentModuleActivity() {
        Activity currentActivity = KurogoApplication.instance.getCurrentActivity();
        return (currentActivity == null || currentActivity.isFinishing() || !(currentActivity instanceof ModuleActivity)) ? null : (ModuleActivity) currentActivity;
    }

    /**
     * Returns the application's network monitor.
     */
    public static NetworkMonitor getNetworkMonitor() {
        return KurogoApplication.instance.getNetworkMonitor();
    }

    public static void hideNetworkAlert() {
        Activity currentActivity = getCurrentModuleActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BottomBarLoader bottomBarLoader = KurogoApplication.instance.getBottomBarLoader();
                    // Acts only while the bar is visible, and resets the indicator to Loading
                    // before hiding it so the bar is not left in Offline mode.
                    if (bottomBarLoader != null && bottomBarLoader.getVisibility() == View.VISIBLE) {
                        bottomBarLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
                        bottomBarLoader.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Show network error when app launches with no network connectivity.
     */
    public static void networkErrorAtLaunch(ModuleActivity moduleActivity) {
        // A new dialog is created only when none is stored or the stored one is not showing, so
        // repeated losses at launch do not stack dialogs. A null activity leaves the stored dialog
        // untouched.
        if (KurogoApplication.instance.getLaunchErrorDialog() == null || !KurogoApplication.instance.getLaunchErrorDialog().isShowing()) {
            if (moduleActivity != null) {
                // The dialog is kept on the application so NetworkRestoredTask can find and
                // dismiss it once the network returns.
                KurogoApplication.instance.setLaunchErrorDialog(AlertFactory.showNoConnectionDialog(moduleActivity));
                KurogoApplication.instance.getLaunchErrorDialog().show();
            }
        }
    }

    /**
     * Show the UI that informs user of a network outage.
     */
    public static void showNetworkAlert() {
        Activity currentActivity = getCurrentModuleActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BottomBarLoader bottomBarLoader = KurogoApplication.instance.getBottomBarLoader();
                    // A bar that is already visible, for example in Loading mode, is left as it is
                    // and not switched to Offline.
                    if (bottomBarLoader != null && bottomBarLoader.getVisibility() != View.VISIBLE) {
                        bottomBarLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
                        bottomBarLoader.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Shows an error toast from a callback.
     */
    public static void showToastErrorFromCallback(final int messageResId) {
        // Nothing is shown while the app is in the background. The toast uses the application
        // context, and the current activity is used only to reach the UI thread.
        if (KurogoApplication.isInForeground()) {
            // Jump back onto UI thread.
            KurogoApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(KurogoApplication.instance, messageResId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the result on to the application's dispatcher.
        KurogoApplication.instance.getActivityResultEvent().publish(new ActivityResultEventPayload(requestCode, resultCode, data));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        // Observe the Internet connectivity state.
        this.getNetworkMonitor().addOnPropertyChangedCallback(networkListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The anonymous listener holds a reference to this activity, so without this removal the
        // monitor would keep the destroyed activity reachable.
        this.getNetworkMonitor().removeOnPropertyChangedCallback(networkListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest matchingRequest = null;
        // The first pending request with the same request code is used, and any others sharing
        // that code stay queued.
        for (PermissionRequest request : PermissionUtils.pendingRequests) {
            if (request.requestCode == requestCode) {
                matchingRequest = request;
                break;
            }
        }
        if (matchingRequest != null) {
            boolean isGranted;
            // The result counts as granted only if the array is non-empty and every entry is
            // PERMISSION_GRANTED; an empty array counts as denied. For example, {GRANTED, DENIED}
            // breaks out at the second entry and calls onDenied.
            if (grantResults.length >= 1) {
                isGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }
            } else {
                isGranted = false;
            }
            if (isGranted) {
                matchingRequest.callback.onGranted();
            } else {
                matchingRequest.callback.onDenied();
            }
            // Removal happens after the loop has ended, so the for-each iterator never sees the
            // list change. It also comes after the callback, so the request is still listed while
            // its callback runs.
            PermissionUtils.pendingRequests.remove(matchingRequest);
        } else {
            Log.w("PermissionUtils", "stale permission request?");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (KurogoSettings.getAppPrefs() != null) {
            boolean requiresGeolocation = KurogoSettings.getAppPrefs().getBoolean("AppRequiresGeolocation", false);
            // Updates start only when the preference is set, the tracker is not already updating
            // (so each resume does not restart it), and fine location is already granted, since no
            // prompt is made here. The hello check below must also pass.
            if (requiresGeolocation && !LocationTracker.getInstance().isUpdating() && PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!HelloRequest.helloInFlight)  {
                    LocationTracker.getInstance().startUpdates();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forward the onStart to the bound services, together with the current target URL.
        if (PluginManager.boundServices.size() > 0) {
            String originalUrl = null;
            if (this instanceof ModuleActivity) {
                BaseWebFragment baseWebFragment = ((ModuleActivity) this).getContentFragment();
                // The fragment's URL is replaced by the target URL parsed from it. If parsing
                // yields null, plugins receive null, as they also do for non-module activities and
                // for fragments without a URL.
                if (baseWebFragment instanceof WebViewFragment && ((WebViewFragment) baseWebFragment).originalUrl != null) {
                    originalUrl = ((WebViewFragment) baseWebFragment).originalUrl;
                    KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);
                    originalUrl = kgoUrl == null ? null : kgoUrl.getTargetUrl();
                }
            }

            for (ServicePlugin servicePlugin : PluginManager.boundServices) {
                Service service = servicePlugin.service;
                // Plugins whose service is not set are skipped; each remaining one is launched
                // with this activity and the resolved URL.
                if (service != null) {
                    ((ActivityLauncher) service).launch(this, originalUrl);
                }
            }
        }
    }
}
