/*
 * Exposes onValue to page JavaScript, but the constructor and onValue keep and do nothing.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import welbemex.kurogo.webview.KgouiWebView;

public class ValueBridge {

    public ValueBridge(KgouiWebView browser, String functionName) {
    }

    @JavascriptInterface
    public void onValue(String element) {}
}
