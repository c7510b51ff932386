package app.navigation;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import app.auth.HttpAuthenticator;
import app.browser.BrowserFragment;
import app.kgo.url.KgoUrlCreator;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Shows a browser fragment for the first response part and stores the shared HTTP credentials for
 * host and realm.
 */
public final class HttpAuthRunnable implements Runnable {
    public final String[] responseParts;
    public final ModuleActivity activity;
    public final String host;
    public final String realm;

    public HttpAuthRunnable(
            String[] responseParts,
            ModuleActivity activity,
            String host,
            String realm
    ) {
        this.responseParts = responseParts;
        this.activity = activity;
        this.host = host;
        this.realm = realm;
    }

    @Override
    public void run() {
        BrowserFragment browserFragment = BrowserFragment.newInstance(responseParts[0]);
        KurogoApplication application = KurogoApplication.instance;
        // The fragment is shown in the application's current activity, which may differ from the
        // stored activity whose loader is hidden.
        PageNavigator.showFragment(
                (ModuleActivity) application.getCurrentActivity(),
                KgoUrlCreator.INSTANCE.fromUrl(responseParts[0]),
                browserFragment,
                responseParts);
        activity.hideBottomLoader();

        // From Android O credentials go to the WebViewDatabase; earlier versions set them on the
        // fragment's WebView, skipped if none exists yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context fragmentContext = browserFragment.i();
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(fragmentContext);
            f.b.a.c.b_2 sharedCredential = HttpAuthenticator.sharedCredential;
            String username = sharedCredential.a;
            String password = sharedCredential.b;

            webViewDatabase.setHttpAuthUsernamePassword(host, realm, username, password);
        } else {
            WebView fragmentWebview = browserFragment.webView;

            if (fragmentWebview != null) {
                f.b.a.c.b_2 sharedCredential = HttpAuthenticator.sharedCredential;
                String username = sharedCredential.a;
                String password = sharedCredential.b;

                fragmentWebview.setHttpAuthUsernamePassword(host, realm, username, password);
            }
        }
    }
}
