package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.RuntimeEnvironment;

/**
 * The WebView engine's calls to the app's chrome client, which Robolectric's WebView does not
 * make: the page's file input (upload), the page's video going full screen, a page opening a
 * window, and a page asking for the device's position. It also plays the device's camera. It
 * holds no logic of the app.
 */
public final class PageChrome {
    /** What each page's file input got from the app: null (cancelled) or the files. */
    private static final Map<WebView, Uri[]> chosen = new WeakHashMap<>();
    /** What each page was told about its position request: true allowed, false denied. */
    private static final Map<WebView, Boolean> geolocation = new WeakHashMap<>();

    private PageChrome() {
    }

    /** The user taps the page's file input (accept="image/*"). */
    public static boolean upload(WebView view) {
        // The engine would build these parameters: one file to open, images only, no capture.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // The earlier answer is dropped, so answered() reports only this input.
        chosen.remove(view);
        ValueCallback<Uri[]> callback = uris -> {
            // A cancel stores null under the view, so answered() is true while chosen() is null.
            chosen.put(view, uris);
            System.out.println("[page] the file input got " + (uris == null ? "nothing" : Arrays.toString(uris)));
        };
        // The view needs a chrome client. A false return means the app does not handle the input,
        // and the callback may never run.
        return shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params);
    }

    public static Uri[] chosen(WebView view) {
        return chosen.get(view);
    }

    /** Whether the page's last file input was answered (with files or with nothing). */
    public static boolean answered(WebView view) {
        // containsKey tells "answered with nothing" apart from "not answered yet".
        return chosen.containsKey(view);
    }

    /** The user makes the page's video full screen; the engine hands the app its video view. */
    public static void video(WebView view) {
        FrameLayout frame = new FrameLayout(view.getContext());
        VideoView video = new VideoView(view.getContext());
        frame.addView(video);
        // The video view has focus before the app gets it; the exit callback only prints a line.
        video.setFocusable(true);
        video.requestFocus();
        shadowOf(view).getWebChromeClient().onShowCustomView(frame,
                () -> System.out.println("[engine] the video left full screen"));
    }

    /**
     * The page opens a window (a target="_blank" link or window.open): with multiple windows on,
     * the engine asks the chrome client for a window and loads the URL in it; otherwise the URL
     * loads in the page's own window, as a link.
     */
    public static void popup(WebView view, String url) {
        if (!view.getSettings().supportMultipleWindows()) {
            System.out.println("[engine] multiple windows are off: the window opens in the page's own view");
            WebEngine.tap(view, url);
            return;
        }
        // The app puts its new WebView into the transport and sends the message. The runnable then
        // loads the URL on the main looper; if no view was set, nothing loads.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), () -> {
            WebView window = transport.getWebView();
            if (window == null) return;
            window.loadUrl(url);
            WebEngine.settle(window);
        });
        // The app reads the transport from the message's obj.
        message.obj = transport;
        // Not a dialog, and counted as a user gesture. A false return means the app opened no
        // window.
        if (!shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message)) {
            System.out.println("[engine] the app opened no window");
        }
    }

    /** The windows the page opened over it, as "URL "title"". */
    public static List<String> windows(WebView view) {
        List<String> windows = new ArrayList<>();
        // Only WebViews that are direct children of the page's view are listed.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof WebView) {
                String[] page = WebEngine.page((WebView) child);
                windows.add(page == null ? "(blank)" : page[0] + " \"" + WebEngine.title((WebView) child) + "\"");
            }
        }
        return windows;
    }

    /** The page asks for the device's position (navigator.geolocation). */
    public static void geolocate(WebView view) {
        // A page must be loaded; with none, page is null and this throws.
        String[] page = WebEngine.page(view);
        Uri uri = Uri.parse(page[0]);
        String origin = uri.getScheme() + "://" + uri.getAuthority() + "/";
        // The earlier answer is dropped, so geolocation() reports only this request.
        geolocation.remove(view);
        GeolocationPermissions.Callback callback = (asked, allow, retain) -> {
            geolocation.put(view, allow);
            System.out.println("[engine] position for " + asked + (allow ? " allowed" : " denied")
                    + (retain ? ", remembered" : ""));
        };
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
    }

    public static Boolean geolocation(WebView view) {
        return geolocation.get(view);
    }

    /** The device gets a camera and a camera app. */
    public static void camera() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The app sees a camera only with both the feature and an app that takes the capture
        // intent.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "org.example.camera.Capture";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        System.out.println("[device] a camera and a camera app");
    }

    /** Whether a view is shown full screen over the page. */
    public static boolean fullScreen(ViewGroup container) {
        // A null container, or one that is visible but empty, counts as not full screen.
        return container != null && container.getVisibility() == View.VISIBLE && container.getChildCount() > 0;
    }
}
