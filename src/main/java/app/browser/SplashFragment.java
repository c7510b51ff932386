/*
 * Splash screen that drives startup. When its view is created online, it either looks up the
 * device location before sending the hello request or sends hello at once. Offline, it loads a
 * cached home page when one exists. Location permission is negotiated through permissionCallback,
 * the permission tasks and their dialogs. A refusal is stored as the global boolean
 * "locationPermissionsRefused", and later prompts check it so the user is not asked again. Load
 * errors come back through handleSiteChangeError. hideSplash leaves the splash by loading the home
 * page, and HelloRequest.helloInFlight keeps several paths from starting a second hello.
 */
package app.browser;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationListener;

import app.R;
import app.auth.ApiRequestTask;
import app.auth.HelloRequest;
import app.auth.HelloTask;
import app.auth.HttpClient;
import app.error.ErrorHandler;
import app.location.RequestLocationCoroutine;
import app.navigation.PageNavigator;
import app.navigation.UrlRouter;
import app.settings.KurogoSettings;
import h.a.site.LocationTracker;
import h.a.site.Site;
import app.util.AlertFactory;
import app.util.PermissionRequest;
import app.util.PermissionUtils;

import java.util.List;

import kotlin.Unit;

import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class SplashFragment extends Fragment implements Site.SiteTag, LocationListener {
    public static String TAG = SplashFragment.class.getSimpleName();

    /**
     * Starts false and becomes true on every pause. onRetryClicked retries only while it is true
     * and then clears it.
     */
    public boolean retryPending = false;
    /**
     * Receives the result of every fine-location request this fragment starts, including requests
     * made by the permission tasks and listeners.
     */
    public PermissionRequest.PermissionCallback permissionCallback = new PermissionRequest.PermissionCallback() {
        @Override
        public void onDenied() {
            Log.w(TAG, "user refused location permission");
            final ModuleActivity activity = (ModuleActivity)getActivity();
            if(activity == null)
                return;

            if(activity.isFinishing())
                return;

            // When the platform still allows a rationale, the dialog is shown again. Accepting
            // re-requests with this same callback, so the cycle repeats until the user grants or
            // refuses. Refusing records the refusal and fetches the site.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                AlertFactory.showLocationPermissionDialog(activity,
                        new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dlg, int idx) {
                                dlg.dismiss();
                                PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                            }
                        },
                        new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dlg, int idx) {
                                KurogoSettings.saveGlobalBoolean("locationPermissionsRefused", true);
                                dlg.dismiss();
                                fetchSite(activity);
                            }
                        });
            else {
                // Reached when no rationale is allowed. The refusal is recorded, the site is
                // fetched without location, and the splash is hidden.
                KurogoSettings.saveGlobalBoolean("locationPermissionsRefused", true);
                fetchSite(activity);
                hideSplash(activity);
            }
        }

        @Override
        public void onGranted() {
            KurogoSettings.saveGlobalBoolean("locationPermissionsRefused", false);
            // Passing null makes handleLocation request a fix rather than use a location it
            // already has.
            handleLocation(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.splash, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Enables a single retry from the error dialog.
        retryPending = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops Site from calling this fragment as a SiteTag after it is destroyed.
        Site.siteTags.remove(this);
    }

    /**
     * Sends hello with params built from a null location. Null or finishing activities are
     * ignored.
     */
    public static void fetchSite(final ModuleActivity activity) {
        if(activity == null) return;
        if(activity.isFinishing()) return;

        new HelloTask(activity, LocationTracker.buildLocationParams(null)).execute();
    }

    public void requestLocationPermission() {
        final ModuleActivity activity = (ModuleActivity)getActivity();

        if(activity == null)
            return;

        if(activity.isFinishing())
            return;

        // A fix is requested directly only when location services are on and permission is
        // granted. Otherwise LocationPermissionTask handles the missing piece on the UI thread.
        if(PermissionUtils.isLocationEnabled(activity) &&
                PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

            LocationTracker.getInstance().requestLocation(activity, this);
        } else
            getActivity().runOnUiThread(new LocationPermissionTask(this, activity));
    }

    /**
     * Returns Unit to fit Function1 callers. It uses the tracker's stored params rather than a
     * location passed in, and reloads the site through SiteLoadCallback when the task completes.
     */
    public static Unit fetchSiteWithLocation(final SplashFragment fragment) {
        ApiRequestTask task = new ApiRequestTask((ModuleActivity) fragment.getActivity(), LocationTracker.getInstance().getParams(), false);
        task.completion.addObserver(new SiteLoadCallback(fragment, task));
        task.execute();
        return Unit.INSTANCE;
    }

    public static void reloadSite(SplashFragment fragment) {
        fragment.loadSite();
    }

    public final void loadSite() {

        // Avoids starting a second hello while one is running.
        if(HelloRequest.helloInFlight) return;

        final HelloTask helloTask = new HelloTask(this);
        helloTask.execute();
    }

    public void handleLocation(Location l) {
        ModuleActivity activity = (ModuleActivity)getActivity();
        if(activity == null)
            return;

        if(activity.isFinishing())
            return;

        // There are three cases. With services off, the site is fetched without location. With a
        // given location, site info is saved and hello is sent with that location. With null, a
        // fix is requested, which comes back through onLocationChanged.
        if(!PermissionUtils.isLocationEnabled(activity)) {
            fetchSite(activity);
        } else if(l != null) {
            Site.saveSiteInfo();
            new HelloTask(KurogoApplication.instance.getCurrentActivity(), LocationTracker.buildLocationParams(l)).execute();
        } else {
            LocationTracker.getInstance().requestLocation(getActivity(), this);
            // Apps that require geolocation also get continuous updates, started only if they are
            // not already running.
            if(KurogoSettings.getAppPrefs() != null &&
                    KurogoSettings.getAppPrefs().getBoolean("AppRequiresGeolocation", false)) {
                if(!LocationTracker.getInstance().isUpdating())
                    LocationTracker.getInstance().startUpdates();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle s) {
        if (getContext() != null &&
                KurogoApplication.isNetworkAvailable(getContext())) {
            Context context = getContext();
            boolean checkLocation = false;

            if(context != null) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Location is checked first by default. It is skipped only when the argument
                // "shouldCheckLocationBeforeHello" is present and false. Permission must be
                // granted and a LocationManager must exist.
                checkLocation = getArguments() == null || getArguments().getBoolean("shouldCheckLocationBeforeHello", true);
                checkLocation = checkLocation && PermissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        lm != null;
                if(checkLocation) {
                    // From API 28 the manager reports the on/off state directly. Earlier versions
                    // count location as on when GPS or network is among the enabled providers.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        checkLocation = lm.isLocationEnabled();
                    } else {
                        List<String> providers = lm.getProviders(true);
                        checkLocation = providers.contains(LocationManager.GPS_PROVIDER) ||
                                providers.contains(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }

            if(checkLocation) {
                // look up the location first, then send the hello request with it
                RequestLocationCoroutine.launchRequestLocation(
                        new LocationReceiver(this),
                        getContext(),
                        10000
                );
            } else if(!HelloRequest.helloInFlight) {
                new HelloTask(this).execute();
            }

        } else if (!android.text.TextUtils.isEmpty(Site.homeUrl)) {
            // Offline with a home URL, the cached home page is loaded if present. Otherwise the
            // splash stays up.
            if(HttpClient.isCached(Site.homeUrl)) {
                PageNavigator.loadHomePage((ModuleActivity) getActivity());
                Log.w(TAG, "load home screen from cache");
            }
        }

        if(getActivity() != null) {
            ((ModuleActivity)getActivity()).getToolbar().setTag(R.id.loginLoader, null);

            // The busy box background must be an AnimationDrawable, otherwise this cast throws.
            View busyBox = getActivity().findViewById(R.id.splashBusyBox);
            AnimationDrawable animationDrawable = (AnimationDrawable) busyBox.getBackground();
            animationDrawable.start();
        }

    }

    public void showSiteError(final ErrorHandler error) {
        // Empty error text falls back to the generic connection-failure strings.
        String title = TextUtils.isEmpty(error.message) ?  getString(R.string.error_connection_not_established) : error.message;
        String message = TextUtils.isEmpty(error.description) ? getString(R.string.error_connection_not_established_detail) : error.description;

        final AlertDialog dialog = AlertFactory.createAlert(((ModuleActivity) getActivity()),
                title,
                message);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.common_retry), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onRetryClicked(dialogInterface);
            }

        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel resets the site to the default and then takes the same retry path as
                // Retry.
                Site.resetToDefaultSite();
                onRetryClicked(dialog);
            }

        });

        dialog.show();
    }

    public void onRetryClicked(DialogInterface dialogInterface){
        dialogInterface.dismiss();

        // Retry only happens while the fragment is attached and visible and retryPending is set,
        // so repeated taps start at most one hello.
        if (getActivity() != null && isVisible() && retryPending) {
            new HelloTask(this).execute();
            retryPending = false;
            Log.e(TAG, "retry");
        }
    }
    public void hideSplash(ModuleActivity activity) {
        // The splash background's tag marks that the home page was already requested, so each
        // splash view loads it at most once. An empty home URL keeps the splash up.
        if (activity.findViewById(R.id.splashBackground) != null &&
                activity.findViewById(R.id.splashBackground).getTag() == null &&
                !TextUtils.isEmpty(Site.homeUrl)) {
            activity.findViewById(R.id.splashBackground).setTag(Boolean.valueOf(true));
            // Set before loading so the home page transaction may proceed after state is saved.
            PageNavigator.allowStateLoss = true;
            PageNavigator.loadHomePage(activity);
        }
    }

    public void handleSiteChangeError(final ErrorHandler error){
        new StringBuilder("site change error: ").append(error.toString()).toString();
        final ModuleActivity activity = (ModuleActivity)getActivity();
        if(activity == null || activity.isFinishing()) return;
        // Code 9 is the location-permission case and 113 is only logged. Any other code shows a
        // template error page or the retry dialog.
        switch(error.code) {
            case 9: { // location permission needed
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Ask when no refusal was recorded in global prefs or the
                        // platform allows a rationale, and only while it is not granted; otherwise
                        // proceed without location.
                        if (((getContext() != null &&
                                !KurogoSettings.loadGlobalBoolean("locationPermissionsRefused", false)) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) &&
                                !PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Log.e(TAG, "site change callback, request location permission");
                            PermissionUtils.requestPermission((AppCompatActivity) getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                        } else {
                            Log.w(TAG, "location denied");
                            hideSplash(activity);
                        }
                    }
                });
                break;
            }
            case 113: {
                Log.w(TAG, "not connected error");
                break;
            }
            default: {
                // With a matching template, the error page is routed. Otherwise the retry dialog
                // appears on the UI thread, unless a hello has already been sent again.
                if (ErrorActivity.hasTemplate(error)) {
                    Log.w(TAG, "template for error");
                    UrlRouter.showError(activity, error);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!HelloRequest.helloInFlight)
                                showSiteError(error);
                        }
                    });
                }
                break;
            }
        }
    }
}
