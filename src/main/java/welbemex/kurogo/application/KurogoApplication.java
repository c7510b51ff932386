package welbemex.kurogo.application;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

import app.R;
import app.actions.ActionsDispatcher;
import app.auth.LoginHandler;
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
    private WeakReference<BottomBarLoader> bottomBarLoaderRef;
    private Dialog launchErrorDialog;
    private final StateSubject<Unit> helloSubject = new StateSubject<>();
    private final CallbackSubject<ActivityResultEventPayload> activityResultEvent = new CallbackSubject<>();
    private final StateSubject<Map<String, String>> actionsEvent = new StateSubject<>();
    private final ActionsDispatcher actionManager = new ActionsDispatcher(actionsEvent);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The current activity and the foreground state follow the activity lifecycle.
        lifecycleMonitor = new ActivityLifecycleMonitor();
        registerActivityLifecycleCallbacks(lifecycleMonitor);
        registerActivityLifecycleCallbacks(new ActivityCounter());

        networkMonitor = new NetworkMonitor(this);

        // URLs resolve against the app URL and the current site's base URL.
        KgoUrlCreator.INSTANCE.setGetAppUrl(KurogoSettings::getAppUrl);
        KgoUrlCreator.INSTANCE.setGetBaseUrl(RootServerSupplier.instance);

        PluginManager.loadPlugins();
    }

    public AppCompatActivity getCurrentActivity() {
        return lifecycleMonitor.getCurrentActivity();
    }

    /**
     * True while at least one activity of the app is started.
     */
    public static boolean isInForeground() {
        return instance != null && instance.lifecycleMonitor.isActivityInForeground();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        bottomBarLoaderRef = new WeakReference<>(bottomBarLoader);
    }

    public BottomBarLoader getBottomBarLoader() {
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

    public ActionsDispatcher getActionManager() {
        return actionManager;
    }

    /**
     * The default site URL, from the default_url setting.
     */
    public static String getDefaultSiteUrl() {
        return instance.getString(R.string.default_url);
    }

    public static String getSenderId() {
        return instance.getString(R.string.push_sender_id);
    }

    public static String getChannelId() {
        return instance.getString(R.string.push_channel_id);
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
            return activity instanceof LoginHandler.LoginCallback ? (LoginHandler.LoginCallback) activity : null;
        }
    }

    /**
     * Counts the activities between created and destroyed.
     */
    private static final class ActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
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
            activityCount--;
        }
    }
}
