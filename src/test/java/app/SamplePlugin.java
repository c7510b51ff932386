package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.plugin.ActivityLauncher;
import app.plugin.PluginBinder;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A stand-in for a native plugin built into the app by a customer (none is in the app's
 * manifest): a screen (activity plugin "sample") and a service (service plugin "sample-service"),
 * which the host installs in the app's package with their com.welbemex.PluginName/PluginVersion
 * meta-data through Robolectric's package manager, the service bound as the OS would bind it.
 */
public final class SamplePlugin {
    /**
     * The activity plugin's name; the service is registered under this name plus "-service".
     */
    public static final String NAME = "sample";

    private SamplePlugin() {
    }

    /**
     * The host installs the plugin's screen and service at the given version. The app finds
     * plugins at start (PluginManager.loadPlugins).
     */
    public static void install(String version) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Installing twice keeps one entry for each component, but the meta-data is replaced, so a
        // later install changes the version the app finds.
        ActivityInfo screen = pm.addActivityIfNotPresent(new ComponentName(app, Screen.class));
        screen.metaData = meta(NAME, version);
        ComponentName service = new ComponentName(app, Service.class);
        ServiceInfo serviceInfo = pm.addServiceIfNotPresent(service);
        serviceInfo.metaData = meta(NAME + "-service", version);
        // The service is created and bound here, so the app's later bindService for this component
        // gets this binder without starting anything itself.
        IBinder binder = Robolectric.setupService(Service.class).onBind(new Intent().setComponent(service));
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        // The list is static and outlives a test, so each install starts with no recorded starts.
        Service.starts.clear();
    }

    private static Bundle meta(String name, String version) {
        Bundle meta = new Bundle();
        meta.putString("com.welbemex.PluginName", name);
        meta.putString("com.welbemex.PluginVersion", version);
        return meta;
    }

    /**
     * The plugin's screen: shows what it was opened with; "Done" answers RESULT_OK with an extra,
     * "Open news" asks the app to open its news page (result 111 and a URL).
     */
    public static class Screen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle extras = getIntent().getExtras();
            // Opened without extras, the screen shows "{}".
            String opened = "Sample plugin, opened with " + (extras == null ? "{}" : extras.toString());
            System.out.println("[plugin] " + opened);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(this);
            text.setText(opened);
            layout.addView(text);
            layout.addView(button("Done", RESULT_OK, new Intent().putExtra("picked", "done")));
            // The news URL is the app's default URL resource with "/news" appended.
            String news = getString(R.string.default_url) + "/news";
            layout.addView(button("Open news", 111, new Intent().putExtra("url", news)));
            setContentView(layout);
        }

        private Button button(String label, int resultCode, Intent result) {
            Button button = new Button(this);
            button.setText(label);
            button.setOnClickListener(v -> {
                // The result must be set before finish, or the caller does not receive it.
                setResult(resultCode, result);
                finish();
            });
            return button;
        }
    }

    /** The plugin's service: told of each activity start of the app, with the page shown. */
    public static class Service extends android.app.Service implements ActivityLauncher {
        /**
         * Static so a test can read it without a handle on the bound instance; launch appends one
         * "SimpleName url" entry per start.
         */
        public static final List<String> starts = new ArrayList<>();

        @Override
        public IBinder onBind(Intent intent) {
            return new PluginBinder(this);
        }

        @Override
        public void launch(Activity activity, String url) {
            String start = activity.getClass().getSimpleName() + " " + url;
            starts.add(start);
            System.out.println("[plugin] service told of the start of " + start);
        }
    }
}
