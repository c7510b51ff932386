/*
 * Sends every link the WebView tries to follow to IntentUtils.openUrl; returning true stops the
 * WebView from loading it itself.
 */
package app.util;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOverrideClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
        Context context = view.getContext();
        IntentUtils.openUrl(context, urlStr);
        return true;
    }
}
