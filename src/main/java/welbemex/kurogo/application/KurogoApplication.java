package welbemex.kurogo.application;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Map;

import app.R;
import app.actions.ActionsDispatcher;
import app.auth.ClientFactory;
import app.auth.LoginHandler;
import app.kgo.communicate.CommunicateSession;
import app.kgo.lock.AppLockRepository;
import app.lock.AppLockScheduler;
import app.lock.AppLockUi;
import app.kgo.url.KgoUrlCreator;
import app.network.NetworkMonitor;
import app.reactive.CallbackSubject;
import app.reactive.StateSubject;
import app.reactive.Subject;
import app.settings.KurogoSettings;
import app.settings.PluginManager;
import app.settings.RootServerSupplier;
import app.valrolin.ActivityLifecycleMonitor;
import app.valrolin.ActivityResultEventPayload;

import kotlin.Unit;

import kotlinx.coroutines.GlobalScope;

import h.a.biometric.LoginPersistorImpl;
import h.a.site.Site;

import welbemex.kurogo.views.BottomBarLoader;

/**
 * The process-wide application: tracks the current activity and the foreground state, the network,
 * and holds the app-wide events, dialogs and settings the activities share.
 */
public class KurogoApplication extends Application {

    /**
     * The process singleton, set first thing in onCreate.
     */
    public static KurogoApplication instance;

    /**
     * Activities created and not yet destroyed.
     */
    public static volatile int activityCount = 0;

    /**
     * Set once a hello response has been handled.
     */
    public static volatile boolean helloCompleted = false;

    /**
     * Cleared when a site switch starts.
     */
    public static volatile boolean siteReady = false;

    /**
     * Hands login results to the current activity.
     */
    public static final LoginDelegate loginDelegate = new LoginDelegate();

    private ActivityLifecycleMonitor lifecycleMonitor;
    private NetworkMonitor networkMonitor;
    private AppLockRepository appLockRepository;
    private AppLockUi appLockUi;
    private AppLockScheduler appLockScheduler;
    private WeakReference<BottomBarLoader> bottomBarLoaderRef;
    private Dialog launchErrorDialog;
    private final StateSubject<Unit> helloSubject = new StateSubject<>();
    private final CallbackSubject<ActivityResultEventPayload> activityResultEvent = new CallbackSubject<>();
    private final StateSubject<Map<String, String>> actionsEvent = new StateSubject<>();
    private final ActionsDispatcher actionsDispatcher = new ActionsDispatcher(actionsEvent);
    private FirebaseApp firebaseApp;
    private CommunicateSession communicateSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, since the static getters and the objects built below may reach
        // the application through it.
        instance = this;

        // The current activity and the foreground state follow the activity lifecycle.
        lifecycleMonitor = new ActivityLifecycleMonitor();
        // Registered before any activity is created; otherwise getCurrentActivity and
        // isInForeground would miss that activity.
        registerActivityLifecycleCallbacks(lifecycleMonitor);
        // Callbacks run in registration order, so the monitor sees each event before the count
        // changes.
        registerActivityLifecycleCallbacks(new ActivityCounter());

        networkMonitor = new NetworkMonitor(this);

        // Login results record each authority's lock timeout in the lock repository; the scheduler
        // locks the app once it has been in the background that long, and the lock UI challenges
        // the user when an activity of the app comes back.
        appLockRepository = new AppLockRepository(getSharedPreferences("app_lock", MODE_PRIVATE));
        // The repository is handed over as a supplier, not as a value.
        LoginPersistorImpl.INSTANCE.init(GlobalScope.INSTANCE, KurogoSettings::getGlobalPrefs, () -> appLockRepository);
        appLockUi = new AppLockUi(this, GlobalScope.INSTANCE, appLockRepository, lifecycleMonitor);
        appLockScheduler = new AppLockScheduler(lifecycleMonitor, appLockRepository);

        // URLs resolve against the app URL and the current site's base URL.
        KgoUrlCreator.INSTANCE.setGetAppUrl(KurogoSettings::getAppUrl);
        KgoUrlCreator.INSTANCE.setGetBaseUrl(RootServerSupplier.instance);

        // The site starts as the one used last, or the default site on a first start, so the
        // first hello goes to its base URL; its saved title and home URL are restored with it.
        try {
            new Site(KurogoSettings.getRootServer());
        } catch (MalformedURLException e) {
            Site.resetToDefaultSite();
        }

        // Images (drawer menu icons, notification pictures) load through the app's client, with
        // its cookies, cache and site headers.
        try {
            Picasso.setSingletonInstance(new ClientFactory().buildPicasso());
        } catch (IllegalStateException alreadySet) {
            // Picasso's singleton lives as long as the process; a later application object in the
            // same process (as under Robolectric) keeps the first one.
        }

        // Plugins load last, after the site and the URL creator are set up.
        PluginManager.loadPlugins();
    }

    public AppCompatActivity getCurrentActivity() {
        return lifecycleMonitor.getCurrentActivity();
    }

    /**
     * True while at least one activity of the app is started.
     */
    public static boolean isInForeground() {
        // False before onCreate has run, while instance is still null.
        return instance != null && instance.lifecycleMonitor.isActivityInForeground();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, no active network, or a network that is not connected all read
        // as no network.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    /**
     * The bottom bar of the page shown last; held weakly so a destroyed page is not kept.
     */
    public void registerBottomBarLoader(BottomBarLoader bottomBarLoader) {
        // Each call replaces the last one; only one loader is held.
        bottomBarLoaderRef = new WeakReference<>(bottomBarLoader);
    }

    public BottomBarLoader getBottomBarLoader() {
        // Null when none was registered or the page has been collected.
        return bottomBarLoaderRef == null ? null : bottomBarLoaderRef.get();
    }

    public Dialog getLaunchErrorDialog() {
        return launchErrorDialog;
    }

    public void setLaunchErrorDialog(Dialog dialog) {
        launchErrorDialog = dialog;
    }

    /**
     * Publishes once each hello response has been handled.
     */
    public Subject<Unit> getHelloSubject() {
        return helloSubject;
    }

    /**
     * Publishes every activity result the app's activities receive.
     */
    public Subject<ActivityResultEventPayload> getActivityResultEvent() {
        return activityResultEvent;
    }

    public ActionsDispatcher getActionsDispatcher() {
        return actionsDispatcher;
    }

    /**
     * The default site URL, from the default_url setting.
     */
    public static String getDefaultSiteUrl() {
        // Needs instance, so it can be called only after onCreate.
        return instance.getString(R.string.default_url);
    }

    public static String getSenderId() {
        return instance.getString(R.string.push_sender_id);
    }

    public static String getChannelId() {
        return instance.getString(R.string.push_channel_id);
    }

    /**
     * The default FirebaseApp, which fetches push tokens; set up on first use from the push
     * settings, since library manifests (and so Firebase's own init provider) are not merged in this
     * build. Null, like FirebaseApp.initializeApp(Context) without a google_app_id, while the
     * settings name no Firebase project: then nothing calls Firebase's servers and the token comes
     * in through KurogoFirebaseListenerService.onNewToken.
     */
    public synchronized FirebaseApp getFirebaseApp() {
        // Stays null while the app id setting is empty, and is then looked up again on every call.
        if (firebaseApp == null && !TextUtils.isEmpty(getString(R.string.push_firebase_app_id))) {
            // A default app may already exist in the process; initializing the default app a
            // second time throws, so the existing one is taken instead.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApplicationId(getString(R.string.push_firebase_app_id))
                        .setApiKey(getString(R.string.push_firebase_api_key))
                        .setProjectId(getString(R.string.push_firebase_project_id))
                        .setGcmSenderId(getSenderId())
                        .build();
                firebaseApp = FirebaseApp.initializeApp(this, options);
            } else {
                firebaseApp = FirebaseApp.getInstance();
            }
        }
        return firebaseApp;
    }

    /**
     * The session with the site's messaging module; its preferences keep the register response.
     */
    public synchronized CommunicateSession getCommunicateSession() {
        // Synchronized, so concurrent first callers share one session.
        if (communicateSession == null) {
            communicateSession = new CommunicateSession(this);
        }
        return communicateSession;
    }

    /**
     * The WebView's own User-Agent, which the app's User-Agent extends.
     */
    public String getBaseUserAgent() {
        return WebSettings.getDefaultUserAgent(this);
    }

    public static final class LoginDelegate {
        /**
         * The current activity if it takes login results, otherwise null.
         */
        public LoginHandler.LoginCallback getLoginCallback() {
            AppCompatActivity activity = instance == null ? null : instance.getCurrentActivity();
            // Null when there is no current activity or when it does not take login results.
            return activity instanceof LoginHandler.LoginCallback ? (LoginHandler.LoginCallback) activity : null;
        }
    }

    /**
     * Counts the activities between created and destroyed.
     */
    private static final class ActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Lifecycle callbacks come on the main thread, so increments and decrements do not
            // interleave.
            activityCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            // An activity recreated for a configuration change is counted down here and up again
            // when its new instance is created.
            activityCount--;
        }
    }
}
