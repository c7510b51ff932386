package app.webview;

import android.webkit.WebView;

import app.R;

import welbemex.kurogo.activity.ModuleActivity;

/** Runs on the UI thread after a login action has been handled. */
public class ConfirmLoginRunnable implements Runnable {

    public final ModuleActivity activity;
    public final WebView webView;

    public ConfirmLoginRunnable(LoginClient client, ModuleActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void run() {
        // The loader must be visible before the tag is set; LoginClient.onPageFinished reads the
        // tag to decide when to hide it.
        activity.updateBottomLoader(true);

        webView.setTag(R.string.confirm_credential_msg, true);
    }
}
