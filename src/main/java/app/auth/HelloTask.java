/*
 * Performs the hello handshake in the background and, when it succeeds, starts the follow-up site,
 * config, navigation, menu and push registration requests. doInBackground guards against a second
 * hello through the static HelloRequest.helloInFlight flag and stores the response in result. It
 * cancels the task on every failure path, and AsyncTask then skips onPostExecute, so the follow-up
 * work runs only after a hello that was handled. Each task keeps its own activity reference and
 * params, and it passes those params to the follow-up requests.
 */
package app.auth;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import okhttp3.Response;

import app.browser.HelloPermissionTask;
import app.browser.SplashFragment;
import app.error.ErrorHandler;
import app.settings.KurogoSettings;
import h.a.site.LocationTracker;
import h.a.site.Site;
import h.a.site.Theme;
import app.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Asynchronous task to perform a hello request, parse the response and initialize as required
 */
public class HelloTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = HelloTask.class.getSimpleName();

    public HelloRequest helper = new HelloRequest();
    /**
     * This task's own activity, so a later HelloTask does not change the one a running task uses.
     */
    public WeakReference<AppCompatActivity> activityRef;
    /**
     * This task's own params, if it was given any; a task built without params sends none.
     */
    public Map<String, List<String>> pendingParams;
    /**
     * Set by doInBackground and read by onPostExecute to decide whether any follow-up work runs.
     */
    public Response result;

    @Override
    public Void doInBackground(Void... unused) {
        AppCompatActivity activity = activityRef.get();
        // A gone activity or a hello already in flight cancels this task before it touches the
        // shared flags.
        if (activity == null || HelloRequest.helloInFlight) {
            Log.e(TAG, "hello cancelled");
            cancel(true);
            return null;
        }

        HelloRequest.helloInFlight = true;
        if (pendingParams != null) {
            helper.setParams(pendingParams);
        }
        result = helper.requestHello(activity);
        // When isNullOrTimeout is true, the flag is cleared and the task cancelled; a non-null
        // result returns at once, while a null one continues to the error branch below.
        if (PageRequestInterceptor.isNullOrTimeout(result)) {
            HelloRequest.helloInFlight = false;
            cancel(true);
            if (result != null) {
                return null;
            }
        }
        if (result == null) {
            Log.e(TAG, "hello cancelled");
            // The error screen is shown only while the app is in the foreground; helloDeferred is
            // set either way, and the next non-null response clears it.
            if (KurogoApplication.instance.isInForeground()) {
                ErrorHandler.handle(activity);
            }

            HelloRequest.helloDeferred = true;
            cancel(true);
        } else {
            HelloRequest.helloDeferred = false;
            // A response that handleHelloResponse rejects still cancels the task, so onPostExecute
            // does not run for it.
            if (!helper.handleHelloResponse(result)) {
                cancel(true);
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (result != null) {

            KurogoApplication.helloCompleted = true;

            Site.SiteListener siteListener;
            final Theme.ThemeChangeListener themeListener;

            ServerRequest siteConfigRequest;
            ServerRequest siteRequest;
            NavigationRequest moduleRequest;
            PushRegistrationRequest registrationRequest;

            Site.restoreState();
            AppCompatActivity activity = activityRef.get();
            if (activity instanceof Site.SiteListener && (siteListener = (Site.SiteListener) activity) != null)  {
                Site.addListener(siteListener);
            }

            if (activity instanceof Theme.ThemeChangeListener
                    && (themeListener = (Theme.ThemeChangeListener) activity) != null) {
                Theme.addListener(themeListener);
            }

            // In the current navigation mode all four requests run every time, and only the site,
            // site config and navigation requests carry this task's params. The legacy branch
            // fetches config and each menu only when Site lacks them, while push registration
            // always runs.
            if (!KurogoSettings.usesLegacyNavigation()) {
                siteConfigRequest = new SiteConfigRequest();
                siteRequest = new SitesRequest();
                moduleRequest = new NavigationRequest();
                registrationRequest = new PushRegistrationRequest(KurogoApplication.instance, "register");

                if (pendingParams != null) {
                    siteRequest.setParams(pendingParams);
                    siteConfigRequest.setParams(pendingParams);
                    moduleRequest.setParams(pendingParams);
                }

                siteRequest.execute();
                siteConfigRequest.execute();
                moduleRequest.execute();
                registrationRequest.execute();

                // The flag is already cleared by handleHelloResponse on success; cleared again here.
                HelloRequest.helloInFlight = false;

            } else {

                if (Site.getSiteTheme() == null
                        || Site.getSiteHomeHasNavigation() == null
                        || Site.getNavigationGroupLinks() == null) {
                    new SiteConfigRequest().execute();
                }
                if (Site.getNavigationMenu() == null) {
                    new MenuRequest("navigation").execute();
                }
                if (Site.getUserMenu() == null) {
                    new MenuRequest("user").execute();
                }
                new PushRegistrationRequest(KurogoApplication.instance, "register").execute();
            }

            // When the content fragment is the splash screen, permission handling is posted to its
            // activity's UI thread, unless that activity is gone or finishing.
            Fragment fragment = helper.getContentFragment();
            if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                SplashFragment splash = (SplashFragment) fragment;
                ModuleActivity moduleActivity = (ModuleActivity) splash.getActivity();
                if (moduleActivity != null && !moduleActivity.isFinishing()) {
                    moduleActivity.runOnUiThread(new HelloPermissionTask(splash, moduleActivity));
                }
            }

            // start a lookup for the user's location if the app requires it
            if (KurogoSettings.getAppPrefs() != null
                    && KurogoSettings.getAppPrefs().getBoolean("AppRequiresGeolocation", false)
                    && !LocationTracker.getInstance().hasLocation()
                    && PermissionUtils.isPermissionGranted(KurogoApplication.instance,
                            "android.permission.ACCESS_FINE_LOCATION")) {

                // Location is requested only when app prefs require geolocation, no location is
                // known yet and fine location permission is already granted.
                LocationTracker.getInstance().requestLocation();
            }

            // Published last, after every follow-up request has been started.
            KurogoApplication.instance.getHelloSubject().publish(Unit.INSTANCE);
        }

    }

    /**
     * The splash fragment is added to Site.siteTags, and its current activity becomes this task's
     * activity; that activity is null if the fragment is detached, which makes doInBackground
     * cancel.
     */
    public HelloTask(SplashFragment splashFragment) {
        Site.siteTags.add(splashFragment);
        activityRef = new WeakReference<AppCompatActivity>((AppCompatActivity) splashFragment.getActivity());
    }

    public HelloTask(AppCompatActivity activity) {
        activityRef = new WeakReference<AppCompatActivity>(activity);
    }

    /**
     * The only constructor that sets params; the others leave pendingParams null, so no request
     * gets extra params.
     */
    public HelloTask(AppCompatActivity activity, Map<String, List<String>> params) {
        pendingParams = params;
        activityRef = new WeakReference<AppCompatActivity>(activity);
    }
}
