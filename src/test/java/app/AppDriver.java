package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import sitestub.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;

/**
 * The start command (not a test; its name keeps it out of `mvn test`): starts the stand-in site
 * server and the app under Robolectric with its manifest, Application and launcher activity, and
 * keeps it running, reading typed commands that do only the user's and the host's part (the
 * device, the WebView engine, Firebase's servers, the OS starting activities). `help` lists them.
 * With -Dapp.seconds=N it runs N seconds without reading stdin.
 */
/**
 * Drives the app under Robolectric for the start command and the tests: starts the stand-in site
 * server on the port of the app's `default_url` setting and the launcher activity, and does the
 * user's and the host's part (the device, the WebView engine, Firebase's servers, the OS starting
 * activities). It holds no logic of the app.
 */
public class AppDriver implements AutoCloseable {
    /**
     * The words here are the cases of run's switch; a command added there belongs here too.
     */
    public static final String HELP = "show | shot [file] | drawer | tap N|uN | links | link N|URL | form name=value... |"
            + " back | dialog ok|cancel|neutral|N | fill value... | token T | push key=value... | notification | download | devices |"
            + " location LAT LON | network on|off | device fingerprint|pin|none | finger ok|fail|cancel|timeout|lockout |"
            + " credential ok|cancel | home | reopen | restart | permission allow|deny | result ok|cancel [URI] | press N |"
            + " plugin [VERSION] | upload | camera | video | popup N|URL | geolocate | browser [name=value...] | pull | snackbar | bar back|forward|refresh|external | wait SECONDS | quit";

    public final SiteServer server;

    private AppDriver(SiteServer server) {
        this.server = server;
    }

    /** Starts the site server and the app's launcher activity, and runs it until the home page shows. */
    public static AppDriver launch() throws Exception {
        int port = android.net.Uri.parse(app().getString(R.string.default_url)).getPort();
        AppDriver driver = new AppDriver(SiteServer.start(Integer.getInteger("site.port", port)));
        // The key store and the device's apps are in place before the first activity starts, as
        // they would be on a device.
        DeviceKeyStore.install();
        deviceApps();
        driver.startFromLauncher();
        return driver;
    }

    /** The user taps the app's icon in the launcher; runs it until the splash is over. */
    private void startFromLauncher() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app(), ModuleActivity.class)));
        // A fixed 3 s run comes first; then up to 20 s until the splash is gone, and up to 20 s
        // more to go quiet.
        pump(3000);
        pumpUntil(this::pastSplash, 20000);
        settle(20000);
    }

    /**
     * The OS ends the app's process (its activities go, with the statics, as in newProcess) and the
     * user starts the app again from the launcher; saved settings and the site server stay.
     */
    public void restart() throws Exception {
        settle(20000);
        // Order matters: activities end before the driver forgets them, the queue of pending
        // starts is emptied, and only then are the statics reset and the app started again.
        destroyActivities();
        activities.clear();
        forResult.clear();
        outside = null;
        permissionDialog = null;
        // The empty body drains the queue; each call removes one intent.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // intents the ended process sent are gone with it
        }
        newProcess();
        System.out.println("[device] the app's process ended; starting it from the launcher");
        startFromLauncher();
    }

    /** The start is over: a page or screen replaced the splash, or a dialog asks the user. */
    private boolean pastSplash() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ModuleActivity module = moduleActivity();
        // Having no ModuleActivity on top also counts, since another screen then shows.
        return (dialog != null && dialog.isShowing()) || module == null
                || !(module.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof app.browser.SplashFragment);
    }

    /** The device's own apps for the schemes they open: a browser, a dialer, mail and messages. */
    private static void deviceApps() {
        // Each row is a package followed by the schemes it opens; its activity is the package name
        // plus ".Main".
        String[][] apps = {{"com.android.browser", "http", "https"}, {"com.android.dialer", "tel"},
                {"com.android.email", "mailto"}, {"com.android.messaging", "sms", "smsto"}};
        for (String[] a : apps) {
            ComponentName component = new ComponentName(a[0], a[0] + ".Main");
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            for (int i = 1; i < a.length; i++) filter.addDataScheme(a[i]);
            // Added only if absent, so a second launch in the same run adds no duplicate.
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /**
     * The OS runs the app in a new process: the static state an earlier test left in the app's
     * classes (Robolectric gives each test a new Application and new preferences, but the classes
     * keep their statics) is gone, and the site is the one KurogoApplication.onCreate would pick.
     * Call before launch().
     */
    public static void newProcess() throws Exception {
        try {
            h.a.site.Site.setBaseUrl("");
        } catch (java.net.MalformedURLException cleared) {
            // the empty URL clears the site state, then is refused
        }
        h.a.site.Site.siteTags.clear();
        app.settings.KurogoSettings.lastRootServer = null;
        app.settings.KurogoSettings.appVersion = null;
        app.settings.KurogoSettings.useLegacyNavigation = null;
        app.settings.KurogoSettings.appUrl = null;
        app.auth.HelloRequest.helloInFlight = false;
        app.auth.HelloRequest.helloDeferred = false;
        app.auth.ServerRequest.inProgressUrls.clear();
        app.navigation.UrlRouter.loginPending = false;
        app.navigation.UrlRouter.navigatingBack = false;
        welbemex.kurogo.application.KurogoApplication.helloCompleted = false;
        // what locating the site, a switch or a permission request leave behind
        java.lang.reflect.Field location = h.a.site.LocationTracker.class.getDeclaredField("instance");
        location.setAccessible(true);
        location.set(null, null);
        app.settings.KurogoSettings.siteIdsJson = null;
        app.auth.ApiRequestTask.current = null;
        app.auth.LocateSiteRequest.promptShown = false;
        app.util.AlertFactory.alertShowing = false;
        app.util.AlertFactory.lastAlertParams = null;
        app.navigation.UrlRouter.switchingSite = false;
        app.util.PermissionUtils.pendingRequests.clear();
        app.util.DownloadTask.downloadIds.clear();
        // Made last, after the cached root server is cleared, so the site comes from the settings
        // as in KurogoApplication.onCreate.
        new h.a.site.Site(app.settings.KurogoSettings.getRootServer());
    }

    @Override
    public void close() {
        destroyActivities();
        server.stop();
    }

    /** Every activity not yet destroyed goes through its last lifecycle calls. */
    private void destroyActivities() {
        for (ActivityController<? extends Activity> c : activities) {
            // Only activities not yet destroyed go through pause, stop and destroy.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private Bitmap frame;
    private boolean snackbarShown;
    /** The last intent the OS got for another app (e.g. the device credential screen). */
    private Intent outside;

    /** The last intent the OS got for another app and not yet answered, or null. */
    public Intent outside() {
        return outside;
    }
    /** Every intent the OS got for another app, in order. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /** The last toast that was shown. */
    private android.widget.Toast lastToast;

    /** Runs one typed command (see HELP) and prints the screen after it. */
    public void run(String[] w) throws Exception {
        // Looked up before the command runs; commands that start or finish activities look up
        // topActivity again.
        ModuleActivity activity = moduleActivity();
        WebView web = webView();
        switch (w[0]) {
            case "help": System.out.println("[app] " + HELP); return;
            case "show": break;
            case "shot": shot(w.length > 1 ? w[1] : "target/app-screen.png"); return;
            case "drawer":
                activity.drawerLayout.openDrawer(GravityCompat.START, false);
                break;
            case "tap": {
                ListView list = activity.listView;
                if (w[1].startsWith("u")) { // a row of the user menu, the list's second header
                    ((ViewGroup) activity.headerView).getChildAt(Integer.parseInt(w[1].substring(1))).performClick();
                    break;
                }
                // N counts drawer rows after the list's headers: with 2 headers, "tap 0" clicks
                // position 2.
                int position = Integer.parseInt(w[1]) + list.getHeaderViewsCount();
                View row = list.getAdapter().getView(position, null, list);
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
                break;
            }
            case "links":
                int i = 0;
                for (String[] link : WebEngine.links(web)) System.out.println("[page] " + i++ + " " + link[1] + " -> " + link[0]);
                return;
            case "link": {
                // A plain number is an index into the page's links; anything else is taken as a
                // URL.
                String url = w[1].matches("\\d+") ? WebEngine.links(web).get(Integer.parseInt(w[1]))[0] : w[1];
                WebEngine.tap(web, url);
                break;
            }
            case "form":
                WebEngine.submit(web, pairs(w, "="));
                break;
            case "back": topActivity().onBackPressed(); break;
            case "dialog": pressDialog(w[1]); break;
            case "fill": fill(w); break;
            case "token": service().onNewToken(w[1]); break;
            case "push": {
                Bundle data = new Bundle();
                for (Map.Entry<String, String> e : pairs(w, "=").entrySet()) data.putString(e.getKey(), e.getValue());
                service().onMessageReceived(new RemoteMessage(data));
                break;
            }
            case "download": completeDownloads(); break;
            case "devices": System.out.println("[server] push devices " + server.devices()); return;
            case "notification": {
                NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
                android.service.notification.StatusBarNotification latest = null;
                for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications()) {
                    // When post times are equal, the one met later wins.
                    if (latest == null || s.getPostTime() >= latest.getPostTime()) latest = s;
                }
                if (latest == null) { System.out.println("[device] no notification"); return; }
                Notification n = latest.getNotification();
                System.out.println("[device] tapping notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
                // The notification's PendingIntent fires here; the next pump picks up the activity
                // it starts.
                n.contentIntent.send();
                // the system takes an auto-cancel notification away once it is tapped
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(latest.getTag(), latest.getId());
                break;
            }
            case "location": location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "network": network(w[1].equals("on")); break;
            case "device": DeviceSecurity.device(w[1]); break;
            case "finger": DeviceSecurity.finger(w[1]); break;
            case "credential": DeviceSecurity.credential(topActivity(), outside, w[1].equals("ok")); break;
            // The activity is stopped but not destroyed, so reopen can restart it.
            case "home": controllerOf(topActivity()).pause().stop(); System.out.println("[device] the app is in the background"); break;
            case "reopen": controllerOf(topActivity()).restart().resume(); break;
            case "restart": restart(); break;
            case "permission": answerPermission(w[1].equals("allow")); break;
            case "result": {
                // the other app the OS started for a result (picker, camera, share, contacts...) answers
                Intent data = w.length > 2 ? new Intent().setData(android.net.Uri.parse(w[2])) : null;
                System.out.println("[os] " + (outside == null ? "no" : outside.getAction()) + " answers " + w[1]);
                // The answer goes to the top activity, with the outside intent as the request it
                // matches.
                if (outside != null) shadowOf(topActivity()).receiveResult(outside, w[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                outside = null;
                break;
            }
            case "press": {
                List<Button> buttons = new ArrayList<>();
                collect(topActivity().getWindow().getDecorView(), Button.class, buttons);
                // Only shown buttons count, in the order of the view tree.
                buttons.get(Integer.parseInt(w[1])).performClick();
                break;
            }
            case "plugin":
                // the host installs the sample plugin; the app looks for plugins as at its start
                SamplePlugin.install(w.length > 1 ? w[1] : "1.0");
                app.settings.PluginManager.loadPlugins();
                break;
            case "upload": PageChrome.upload(web); break;
            case "camera": PageChrome.camera(); break;
            case "video": PageChrome.video(web); break;
            case "popup": PageChrome.popup(web, w[1].matches("\\d+") ? WebEngine.links(web).get(Integer.parseInt(w[1]))[0] : w[1]); break;
            case "geolocate": PageChrome.geolocate(web); break;
            case "browser": browser(pairs(w, "=")); break;
            case "pull": { // the user pulls the page down, where its layout lets them
                androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout = activity.getContentFragment().refreshLayout;
                if (layout == null || !layout.isEnabled()) { System.out.println("[app] the page does not pull down"); return; }
                // SwipeRefreshLayout keeps its listener in a private field; the spinner is turned
                // on first, as a real pull would do.
                java.lang.reflect.Field listener = layout.getClass().getDeclaredField("mListener");
                listener.setAccessible(true);
                layout.setRefreshing(true);
                ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
                break;
            }
            case "bar": { // the user taps a button of the in-app browser's bar
                // Looked up by name; an unknown name gives id 0, and then no view.
                View button = topActivity().findViewById(app().getResources().getIdentifier("urla_action_" + w[1], "id", app().getPackageName()));
                if (button == null || !button.isShown()) { System.out.println("[app] no " + w[1] + " button"); return; }
                System.out.println("[app] " + w[1] + (button.isEnabled() ? "" : " (disabled)"));
                if (button.isEnabled()) button.performClick();
                break;
            }
            case "snackbar": // the user taps the action of the snackbar shown
                activity.snackbar.getView().findViewById(R.id.snackbar_action).performClick();
                break;
            case "wait": pump(Long.parseLong(w[1]) * 1000); break;
            default: System.out.println("[app] unknown command; commands: " + HELP); return;
        }
        // Every command that does not return early runs the app for 1.5 s, lets it settle and
        // prints the screen.
        pump(1500);
        settle(20000);
        show();
    }

    /**
     * Runs the app: the main looper, background work, the WebView engine, activity starts, and the
     * frames that let animations (the drawer sliding) advance.
     */
    /**
     * Runs the app until it is quiet (no HTTP call or background task running, nothing due on the
     * main looper) for a moment, for at most the given time, so a slow machine waits longer.
     */
    public void settle(long millis) throws Exception {
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        okhttp3.Dispatcher calls = app.auth.HttpClient.getClient().dispatcher();
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        // Ends after six quiet rounds in a row (at least about 300 ms) or at the deadline; any
        // busy round starts the count again.
        while (quiet < 6 && System.currentTimeMillis() < end) {
            pump(50);
            boolean busy = tasks.getActiveCount() > 0 || calls.runningCallsCount() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Runs the app until the condition holds, for at most the given time; true if it held. */
    public boolean pumpUntil(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Checked before each round, so a condition already true returns at once without
            // running the app.
            if (System.currentTimeMillis() > end) return false;
            pump(50);
        }
        return true;
    }

    public void pump(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each round moves the main looper's clock 40 ms and sleeps 10 ms of real time for
            // background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(10);
            Activity top = topActivity();
            // A frame is drawn only once the window is laid out; the bitmap is reused while the
            // size stays the same.
            if (top != null && top.getWindow().getDecorView().getWidth() > 0) {
                View decor = top.getWindow().getDecorView();
                if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                    frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                }
                decor.draw(new Canvas(frame));
            }
            WebView web = webView();
            if (web != null) WebEngine.settle(web);
            // At most one started activity and one started service are handled per round; the rest
            // wait for later rounds.
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) onStartActivity(next);
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) onStartService(service);
            ModuleActivity module = moduleActivity();
            boolean snackbar = module != null && module.snackbar != null && module.snackbar.isShown();
            if (snackbar && !snackbarShown) {
                // what the user sees at the bottom of the screen while it shows (a few seconds)
                System.out.println("[snackbar] \"" + ((TextView) module.snackbar.getView().findViewById(R.id.snackbar_text)).getText()
                        + "\" [" + ((TextView) module.snackbar.getView().findViewById(R.id.snackbar_action)).getText() + "]");
            }
            snackbarShown = snackbar;
        } while (System.currentTimeMillis() < end);
    }

    /** The OS: starts the app's own activities; other intents are only reported. */
    /** The OS: runs the app's own started services (an IntentService works on its own thread). */
    @SuppressWarnings("unchecked")
    private void onStartService(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // Services of other packages are ignored.
        if (component == null || !component.getPackageName().equals(app().getPackageName())) return;
        Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(component.getClassName());
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        System.out.println("[os] started service " + type.getSimpleName());
    }

    private void onStartActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(app().getPackageName())) {
            try {
                Activity caller = topActivity();
                // Read before start, since it drains the top activity's list of for-result starts.
                int requestCode = requestCodeOf(intent);
                // started for a result: CLEAR_TASK needs NEW_TASK on a device, so the caller stays
                Intent started = new Intent(intent);
                // A copy, so the intent the caller gets back with its result is the very one it
                // sent.
                if (requestCode >= 0) started.removeFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                start(started);
                // After start, topActivity is the new activity.
                if (requestCode >= 0 && caller != null) forResult.put(topActivity(), new Object[] {caller, intent});
                return;
            } catch (Exception e) {
                System.out.println("[os] could not start " + component.getClassName() + ": " + e);
            }
        }
        // A permission request is kept for answerPermission and also counts as the last outside
        // intent.
        if (REQUEST_PERMISSIONS.equals(intent.getAction())) permissionDialog = intent;
        outside = intent;
        outsideIntents.add(intent);
        System.out.println("[os] intent " + intent.getAction() + " " + intent.getDataString()
                + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
    }

    /**
     * The browser tab the app opened last (its VIEW intent): the user fills in the page's form with
     * values and sends it, and the browser opens the URL it ends on (the app's login return) the way
     * a browser opens an app link: a VIEW intent in a new task, carrying the browser's id.
     */
    public void browser(Map<String, String> values) throws Exception {
        if (outside == null || outside.getData() == null) { System.out.println("[os] no browser tab"); return; }
        if (values.isEmpty()) {
            // the user closes the tab: the activity under it shows again
            outside = null;
            // Stopping and resuming the activity under the tab is what ends a LoginActivity, whose
            // next resume is taken as the return.
            controllerOf(topActivity()).pause().stop().restart().resume();
            return;
        }
        String end = WebEngine.browserTab(outside.getDataString(), values);
        // Null means the form led to no URL outside the tab.
        if (end == null) { System.out.println("[browser] the tab stays on its page"); return; }
        outside = null;
        Intent open = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(end)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, "browser");
        android.content.pm.ResolveInfo target = app().getPackageManager().resolveActivity(open, 0);
        System.out.println("[browser] opens " + end);
        // Made explicit when some activity resolves it, so an activity of the app is started as
        // its own; otherwise it stays an outside intent.
        if (target != null) open.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        onStartActivity(open);
    }

    /** Own activities started for a result: the activity that asked, and the intent. */
    private final Map<Activity, Object[]> forResult = new java.util.HashMap<>();

    /** The request code the app started the intent with, or -1. */
    private int requestCodeOf(Intent intent) {
        // Returns -1 when no activity is shown.
        if (topActivity() == null) return -1;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r;
                (r = shadowOf(topActivity()).getNextStartedActivityForResult()) != null; ) {
            // Compared by identity; entries before the match are consumed and lost.
            if (r.intent == intent) return r.requestCode;
        }
        return -1;
    }

    /** The OS: activities started for a result have finished, and those that asked get them. */
    private void deliverResults() {
        for (Activity done : new ArrayList<>(forResult.keySet())) {
            // Activities still running keep their entry until they finish.
            if (!done.isFinishing()) continue;
            Object[] asked = forResult.remove(done);
            Activity caller = (Activity) asked[0];
            // A caller already destroyed gets nothing, and its entry is dropped.
            if (caller.isDestroyed()) continue;
            System.out.println("[os] " + done.getClass().getSimpleName() + " returns " + shadowOf(done).getResultCode());
            shadowOf(caller).receiveResult((Intent) asked[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    /** The user answers the system's latest permission dialog. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /** The system's permission dialog the app opened and the user has not answered yet. */
    private Intent permissionDialog;

    /**
     * The user answers the system's permission dialog; the OS hands the activity the answer as
     * the dialog's result (which also lets the activity ask again later).
     */
    private void answerPermission(boolean allow) {
        if (permissionDialog == null) { System.out.println("[device] no permission dialog"); return; }
        String[] names = permissionDialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (allow) shadowOf(app()).grantPermissions(names);
        else shadowOf(app()).denyPermissions(names);
        // Every permission asked for gets the same answer.
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        System.out.println("[device] " + java.util.Arrays.toString(names) + (allow ? " allowed" : " denied"));
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        Intent dialog = permissionDialog;
        permissionDialog = null;
        shadowOf(topActivity()).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Only a ModuleActivity on top is reused; one started with CLEAR_TASK is built anew.
        if (type == ModuleActivity.class && moduleActivity() != null
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            // singleTop: the running activity gets the intent between its onPause and onResume
            ActivityController<ModuleActivity> top = (ActivityController<ModuleActivity>) controllerOf(moduleActivity());
            top.pause().newIntent(intent).resume();
            return;
        }
        // as on a device: the screen shown pauses, the new one comes up, and only then do those it
        // covers stop (in a new task they are destroyed), so the app stays in the foreground
        boolean newTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        Activity shown = activities.isEmpty() ? null : topActivity();
        List<ActivityController<? extends Activity>> covered = new ArrayList<>();
        for (ActivityController<? extends Activity> old : activities) {
            // A new task covers every live activity; otherwise only the one shown is covered.
            if (!old.get().isDestroyed() && (newTask || old.get() == shown)) covered.add(old);
        }
        if (shown != null) controllerOf(shown).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create().start();
        activities.add(c);
        // Printed before resume, so the first screen, such as the splash, shows in the log.
        if (type == ModuleActivity.class) show(); // its first screen, e.g. the splash while hello is under way
        c.postCreate(null).resume().visible().topActivityResumed(true);
        for (ActivityController<? extends Activity> old : covered) {
            // The shown activity was already paused above; only the others are paused here.
            if (old.get() != shown) old.pause();
            old.stop();
            if (newTask) old.destroy();
        }
        System.out.println("[os] started " + type.getSimpleName());
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : activities) if (c.get() == activity) return c;
        throw new IllegalStateException("not started here");
    }

    public Activity topActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            // This call has side effects: finished activities above the top one are destroyed and
            // their results delivered, so any caller may change the stack.
            if (!a.isFinishing() && !a.isDestroyed()) {
                if (i < activities.size() - 1) {
                    // the finished ones above it go away, and it resumes once, as on a device
                    List<ActivityController<? extends Activity>> gone = activities.subList(i + 1, activities.size());
                    for (ActivityController<? extends Activity> c : gone) if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    gone.clear();
                    // it was stopped when the next one started: it starts again (onStart), gets the
                    // results of those that finished, then resumes
                    activities.get(i).restart();
                    deliverResults();
                    activities.get(i).resume();
                }
                return a;
            }
        }
        return null;
    }

    public ModuleActivity moduleActivity() {
        Activity top = topActivity();
        return top instanceof ModuleActivity ? (ModuleActivity) top : null;
    }

    public WebView webView() {
        ModuleActivity activity = moduleActivity();
        if (activity == null || activity.getContentFragment() == null) return null;
        return activity.getContentFragment().webView;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private KurogoFirebaseListenerService service;

    public KurogoFirebaseListenerService service() {
        if (service == null) service = Robolectric.setupService(KurogoFirebaseListenerService.class);
        return service;
    }

    /**
     * The device's download service: fetches each queued download with the request's headers and
     * broadcasts its completion, successful or failed.
     */
    public void completeDownloads() {
        android.app.DownloadManager dm = (android.app.DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Ids are taken as 1 through the request count; finished or failed downloads are skipped,
        // so a second call fetches only new ones.
        for (long id = 1; id <= shadowOf(dm).getRequestCount(); id++) {
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
            if (r.getStatus() == android.app.DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == android.app.DownloadManager.STATUS_FAILED) continue;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(r.getUri().toString()).openConnection();
                for (android.util.Pair<String, String> h : r.getRequestHeaders()) c.addRequestProperty(h.first, h.second);
                byte[] body = c.getInputStream().readAllBytes();
                r.setTotalSize(body.length);
                r.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
                System.out.println("[device] downloaded " + r.getUri() + " (" + c.getContentType() + ", " + body.length + " bytes)");
            } catch (Exception e) {
                r.setStatus(android.app.DownloadManager.STATUS_FAILED);
                System.out.println("[device] download failed " + r.getUri() + ": " + e);
            }
            // Sent for failed downloads too.
            app().sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /**
     * The device is at this place and the app may know it (location permission granted); static,
     * so a test can launch the app there.
     */
    public static void location(double latitude, double longitude) {
        // Permissions are granted before the location is set, so the app may read it at once.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The device's network goes down or up; static, so a test can launch the app without one. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            shadowOf(cm).setDefaultNetworkActive(true);
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Each registered callback hears that the network is available, then that it has
            // internet capability.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                cb.onAvailable(cm.getActiveNetwork());
                cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
            }
        } else {
            // Read before the info is cleared, so onLost gets the network that went away.
            android.net.Network lost = cm.getActiveNetwork();
            shadowOf(cm).setActiveNetworkInfo(null);
            shadowOf(cm).setDefaultNetworkActive(false);
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(lost);
        }
        System.out.println("[device] network " + (on ? "on" : "off"));
    }

    public void pressDialog(String which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) { System.out.println("[app] no dialog"); return; }
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) dialog;
            // A number picks an item of the dialog's list; a word picks a button.
            if (which.matches("\\d+")) {
                ListView list = alert.getListView();
                if (list == null) {
                    // a list of choices in the dialog's own view
                    List<ListView> lists = new ArrayList<>();
                    collect(dialog.getWindow().getDecorView(), ListView.class, lists);
                    // Takes the first shown list; a dialog without one throws here.
                    list = lists.get(0);
                }
                int p = Integer.parseInt(which);
                list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                return;
            }
            alert.getButton(button(which)).performClick();
        } else if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(button(which)).performClick();
        } else {
            List<Button> buttons = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), Button.class, buttons);
            // For other dialogs, a number picks a shown button by index, and anything else picks
            // the first one.
            buttons.get(which.matches("\\d+") ? Integer.parseInt(which) : 0).performClick();
        }
    }

    private static int button(String which) {
        switch (which) {
            case "ok": return DialogInterface.BUTTON_POSITIVE;
            case "cancel": return DialogInterface.BUTTON_NEGATIVE;
            // Any word other than ok or cancel presses the neutral button.
            default: return DialogInterface.BUTTON_NEUTRAL;
        }
    }

    /** Types the given values into the text fields of the dialog or screen shown, in order. */
    public void fill(String[] w) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : topActivity().getWindow().getDecorView();
        List<EditText> fields = new ArrayList<>();
        collect(root, EditText.class, fields);
        // Extra values are dropped; fields without a value keep their text.
        for (int i = 1; i < w.length && i - 1 < fields.size(); i++) fields.get(i - 1).setText(w[i]);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // Only shown views are taken, but children are searched whether or not their parent
        // matched.
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    private static Map<String, String> pairs(String[] w, String separator) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 1; i < w.length; i++) {
            int at = w[i].indexOf(separator);
            // A word without the separator, or starting with it, is skipped. '+' becomes a space
            // in the value only, so "q=a+b" gives q → "a b". A repeated key keeps its first
            // position and takes the last value.
            if (at > 0) map.put(w[i].substring(0, at), w[i].substring(at + 1).replace('+', ' '));
        }
        return map;
    }

    /** Prints what the user sees: the activity, toolbar, page, drawer and any dialog. */
    public void show() {
        Activity top = topActivity();
        if (top == null) { System.out.println("[screen] no activity"); return; }
        StringBuilder sb = new StringBuilder("[screen] ").append(top.getClass().getSimpleName());
        if (top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null) {
            androidx.appcompat.app.ActionBar bar = ((AppCompatActivity) top).getSupportActionBar();
            sb.append(" | toolbar ").append(bar.isShowing() ? "\"" + bar.getTitle() + "\"" : "hidden");
        }
        ModuleActivity activity = moduleActivity();
        if (activity != null && activity.getContentFragment() != null) {
            sb.append(" | ").append(activity.getContentFragment().getClass().getSimpleName());
        } else if (activity != null && activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
            sb.append(" | ").append(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName());
        }
        System.out.println(sb);
        WebView web = webView();
        if (web != null && WebEngine.page(web) != null) {
            System.out.println("[page] " + WebEngine.page(web)[0] + " \"" + WebEngine.title(web) + "\" ("
                    + WebEngine.links(web).size() + " links)");
        }
        View bar = top.findViewById(app().getResources().getIdentifier("urla_bottomMenu", "id", app().getPackageName()));
        if (bar != null && bar.isShown()) {
            StringBuilder line = new StringBuilder("[buttons]");
            for (String name : new String[] {"back", "forward", "refresh", "external"}) {
                View b = bar.findViewById(app().getResources().getIdentifier("urla_action_" + name, "id", app().getPackageName()));
                if (b != null) line.append(' ').append(name).append(b.isEnabled() ? "" : "(off)");
            }
            System.out.println(line);
        }
        if (activity == null) {
            List<TextView> texts = new ArrayList<>();
            collectAll(top.getWindow().getDecorView(), texts);
            StringBuilder line = new StringBuilder("[screen]");
            for (TextView t : texts) if (t.getText().length() > 0) line.append(" \"").append(t.getText()).append('"');
            System.out.println(line);
        } else if (activity.getContentFragment() != null && activity.getContentFragment().bottomBar != null
                && activity.getContentFragment().bottomBar.isShown()) {
            System.out.println("[bar] \"" + activity.getContentFragment().bottomBar.loaderText.getText() + "\"");
        }
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Printed only when a new toast has appeared since the last show.
        if (toast != null && toast != lastToast) System.out.println("[toast] \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
        lastToast = toast;
        if (web != null) for (String window : PageChrome.windows(web)) System.out.println("[page] window over it: " + window);
        if (activity != null && PageChrome.fullScreen(activity.findViewById(R.id.customViewContainer))) {
            System.out.println("[screen] full screen: " + ((ViewGroup) activity.findViewById(R.id.customViewContainer)).getChildAt(0).getClass().getSimpleName());
        }
        if (activity != null && activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ListView list = activity.listView;
            ViewGroup user = (ViewGroup) activity.headerView;
            for (int i = 0; user != null && i < user.getChildCount(); i++) {
                List<TextView> texts = new ArrayList<>();
                collectAll(user.getChildAt(i), texts);
                StringBuilder line = new StringBuilder("[drawer] u" + i);
                for (TextView t : texts) if (t.getText().length() > 0) line.append(" \"").append(t.getText()).append('"');
                System.out.println(line);
            }
            // Rows between the headers and footers, numbered from 0 as tap counts them.
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                List<TextView> texts = new ArrayList<>();
                collectAll(row, texts);
                StringBuilder line = new StringBuilder("[drawer] " + (i - list.getHeaderViewsCount()));
                for (TextView t : texts) if (t.getText().length() > 0) line.append(" \"").append(t.getText()).append('"');
                System.out.println(line);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<TextView> texts = new ArrayList<>();
            collectAll(dialog.getWindow().getDecorView(), texts);
            StringBuilder line = new StringBuilder("[dialog]");
            for (TextView t : texts) if (t.getText().length() > 0) line.append(" \"").append(t.getText()).append('"');
            // 8 is the length of "[dialog]", so a line that long had no text appended.
            System.out.println(line.length() == 8 ? "[dialog] (no text: it covers the screen)" : line);
        }
        if (DeviceSecurity.prompt() != null) System.out.println("[device] biometric prompt \"" + DeviceSecurity.prompt() + "\"");
    }

    private static void collectAll(View view, List<TextView> out) {
        // Only the view's own visibility is checked, not its parents'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collectAll(g.getChildAt(i), out);
        }
    }

    public void shot(String file) throws Exception {
        View decor = topActivity().getWindow().getDecorView();
        // The window must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(file);
        // A bare file name has no parent, and no directory is created.
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[app] screenshot " + out.getAbsolutePath());
    }
}
