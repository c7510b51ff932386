/*
 * Receives form submits, link clicks and ajax payloads from page JavaScript and passes each one,
 * wrapped in a small value object, to the listener. The listener is cast to BaseWebViewClient, so
 * it must be one. getInterceptHeader reads a raw script resource once and caches it for all
 * instances.
 */
package app.webview;

import android.content.res.Resources;
import android.webkit.JavascriptInterface;

import app.R;
import app.util.WebUtils;

import java.io.InputStream;

import welbemex.kurogo.application.KurogoApplication;

public class JsBridge {

    public static final String TAG = JsBridge.class.getSimpleName();

    /**
     * Static cache that is filled on first use and then returned unchanged by every later call.
     */
    public static String interceptHeader = null;

    /**
     * Must be a BaseWebViewClient at runtime; each bridge method casts it, and any other type
     * throws ClassCastException.
     */
    public JsCallback listener;

    public JsBridge(JsCallback listener) {
        this.listener = listener;
    }

    public static class FormSubmission {
        public String url = null;
        public String method = null;
        public String data = null;
        public String target = null;

        public FormSubmission (String url, String method, String data, String target) {
            this.url = url;
            this.method = method;
            this.data = data;
            this.target = target;
        }
    }

    public static class AjaxRequest {
        public String payload = null;

        public AjaxRequest (String payload) {
            this.payload = payload;
        }
    }

    public interface JsCallback {
    }

    /**
     * Lazy load. The first call opens the raw resource and reads it fully; later calls skip the
     * read.
     */
    public static String getInterceptHeader() {
        if (interceptHeader == null) {
            Resources res = KurogoApplication.instance.getResources();
            InputStream rawResource = res.openRawResource(R.raw.post_interceptor);
            interceptHeader = WebUtils.readStream(rawResource, "");
        }

        return interceptHeader;
    }

    @JavascriptInterface
    public void customAjax(String ajaxSubmit) {
        String message = "Ajax submit method: " + ajaxSubmit;

        ((BaseWebViewClient)listener).prepareAjaxRequest(new AjaxRequest(ajaxSubmit));
    }

    @JavascriptInterface
    public void customLinkClick(String url) {
        String message = "Link click: " + url;

        ((BaseWebViewClient)listener).setClickLink(url);
    }

    @JavascriptInterface
    public void customSubmit(String url, String method, String data, String target) {
        String message = "Form submit:" + data + ", " + target;

        ((BaseWebViewClient)listener).prepareFormRequest(
                new FormSubmission(url, method, data, target));
    }
}
