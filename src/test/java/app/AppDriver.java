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
    public static final String HELP = "show | shot [file] | drawer | tap N | links | link N|URL | form name=value... |"
            + " back | dialog ok|cancel|neutral|N | fill value... | token T | push key=value... | notification |"
            + " location LAT LON | network on|off | wait SECONDS | quit";

    public final SiteServer server;

    private AppDriver(SiteServer server) {
        this.server = server;
    }

    /** Starts the site server and the app's launcher activity, and runs it until the home page shows. */
    public static AppDriver launch() throws Exception {
        int port = android.net.Uri.parse(app().getString(R.string.default_url)).getPort();
        AppDriver driver = new AppDriver(SiteServer.start(Integer.getInteger("site.port", port)));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app(), ModuleActivity.class));
        driver.start(launch);
        driver.pump(3000);
        return driver;
    }

    @Override
    public void close() {
        for (ActivityController<? extends Activity> c : activities) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        server.stop();
    }

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private Bitmap frame;

    /** Runs one typed command (see HELP) and prints the screen after it. */
    public void run(String[] w) throws Exception {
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
            case "notification": {
                NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> all = shadowOf(nm).getAllNotifications();
                if (all.isEmpty()) { System.out.println("[device] no notification"); return; }
                Notification n = all.get(0);
                System.out.println("[device] tapping notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
                n.contentIntent.send();
                break;
            }
            case "location": {
                shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(w[1]));
                location.setLongitude(Double.parseDouble(w[2]));
                location.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            }
            case "network": network(w[1].equals("on")); break;
            case "wait": pump(Long.parseLong(w[1]) * 1000); break;
            default: System.out.println("[app] unknown command; commands: " + HELP); return;
        }
        pump(1500);
        show();
    }

    /**
     * Runs the app: the main looper, background work, the WebView engine, activity starts, and the
     * frames that let animations (the drawer sliding) advance.
     */
    public void pump(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(10);
            Activity top = topActivity();
            if (top != null && top.getWindow().getDecorView().getWidth() > 0) {
                View decor = top.getWindow().getDecorView();
                if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                    frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                }
                decor.draw(new Canvas(frame));
            }
            WebView web = webView();
            if (web != null) WebEngine.settle(web);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) onStartActivity(next);
        } while (System.currentTimeMillis() < end);
    }

    /** The OS: starts the app's own activities; other intents are only reported. */
    private void onStartActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(app().getPackageName())) {
            try {
                start(intent);
                return;
            } catch (Exception e) {
                System.out.println("[os] could not start " + component.getClassName() + ": " + e);
            }
        }
        System.out.println("[os] intent " + intent.getAction() + " " + intent.getDataString()
                + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (type == ModuleActivity.class && moduleActivity() != null
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            // singleTop: the running activity gets the intent
            ActivityController<ModuleActivity> top = (ActivityController<ModuleActivity>) controllerOf(moduleActivity());
            top.newIntent(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : activities) {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            }
        } else if (!activities.isEmpty() && !topActivity().isFinishing()) {
            controllerOf(topActivity()).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        activities.add(c);
        System.out.println("[os] started " + type.getSimpleName());
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : activities) if (c.get() == activity) return c;
        throw new IllegalStateException("not started here");
    }

    public Activity topActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                if (i < activities.size() - 1) activities.get(i).resume();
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

    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            shadowOf(cm).setDefaultNetworkActive(true);
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                cb.onAvailable(cm.getActiveNetwork());
                cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
            }
        } else {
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
            if (which.matches("\\d+")) {
                ListView list = alert.getListView();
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
            buttons.get(which.matches("\\d+") ? Integer.parseInt(which) : 0).performClick();
        }
    }

    private static int button(String which) {
        switch (which) {
            case "ok": return DialogInterface.BUTTON_POSITIVE;
            case "cancel": return DialogInterface.BUTTON_NEGATIVE;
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
        for (int i = 1; i < w.length && i - 1 < fields.size(); i++) fields.get(i - 1).setText(w[i]);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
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
        if (activity != null && activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ListView list = activity.listView;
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
            System.out.println(line);
        }
    }

    private static void collectAll(View view, List<TextView> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collectAll(g.getChildAt(i), out);
        }
    }

    public void shot(String file) throws Exception {
        View decor = topActivity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(file);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[app] screenshot " + out.getAbsolutePath());
    }
}
