package app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView engine's script runner (registered in robolectric.properties): Robolectric's
 * ShadowWebView, which also answers a script asking for the page's address, `window.location.href`,
 * with the address of the page WebEngine shows, later on the main thread as a WebView does.
 */
@Implements(WebView.class)
public class WebEngineScripts extends ShadowWebView {
    @RealObject private WebView view;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The shadow still records the script, as tests read it.
        super.evaluateJavascript(script, callback);
        // the app's answers to the page's bridge commands
        if (script.startsWith("kurogo.")) System.out.println("[page] script " + script);
        if ("window.location.href".equals(script) && callback != null) {
            // Posted, so the answer arrives only after this call returns and once the main looper
            // runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                String[] page = WebEngine.page(view);
                // as JSON.stringify gives it
                callback.onReceiveValue(page == null ? "null"
                        : "\"" + page[0].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            });
        }
    }

    /** The title of the document shown (its <title>), as a WebView gives it; else the address. */
    @Implementation
    @Override
    protected String getTitle() {
        String title = WebEngine.title(view);
        // With no <title>, the shadow's own title is returned.
        return title != null ? title : super.getTitle();
    }
}
