/*
 * Shows a page in a browser fragment on the current module activity, then stores the shared HTTP
 * credentials for the given host and realm so the web view can answer the server's auth challenge.
 * It is a Runnable built with the response parts, the activity and the challenge's host and realm.
 * On API 26 and newer the credentials go into the app-wide WebViewDatabase. On older releases they
 * go onto the fragment's own web view, and only if it exists.
 */
package app.navigation;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import app.auth.HttpAuthenticator;
import app.browser.BrowserFragment;
import app.kgo.url.KgoUrlCreator;

import com.burgstaller.okhttp.digest.Credentials;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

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
        // The first response part is used both as the fragment's address and to build the URL the
        // page is shown under.
        BrowserFragment browserFragment = BrowserFragment.newInstance(responseParts[0]);
        KurogoApplication application = KurogoApplication.instance;
        // The fragment is shown on the application's current activity, which may differ from the
        // activity field; that field is only used to hide its loader.
        PageNavigator.showFragment(
                (ModuleActivity) application.getCurrentActivity(),
                KgoUrlCreator.INSTANCE.create(responseParts[0]),
                browserFragment,
                responseParts);
        activity.hideBottomLoader();

        // WebViewDatabase.setHttpAuthUsernamePassword exists from API 26 (O); older releases must
        // set credentials on a WebView instance instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context fragmentContext = browserFragment.getContext();
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(fragmentContext);
            Credentials sharedCredential = HttpAuthenticator.sharedCredential;
            String username = sharedCredential.getUserName();
            String password = sharedCredential.getPassword();

            webViewDatabase.setHttpAuthUsernamePassword(host, realm, username, password);
        } else {
            // If the fragment has no web view yet, no credentials are stored on this path.
            WebView fragmentWebview = browserFragment.webView;

            if (fragmentWebview != null) {
                Credentials sharedCredential = HttpAuthenticator.sharedCredential;
                String username = sharedCredential.getUserName();
                String password = sharedCredential.getPassword();

                fragmentWebview.setHttpAuthUsernamePassword(host, realm, username, password);
            }
        }
    }
}
