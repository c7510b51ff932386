/*
 * Connects a WebView to a BrowserFragment without keeping the fragment alive, because only a weak
 * reference is held. It tells the fragment when a page has finished loading. It answers HTTP
 * authentication challenges, first from app-held credentials and then from WebView's own saved
 * logins. It sends URLs that KgoUrlCreator turns into an alias to UrlRouter when the host activity
 * is a ModuleActivity.
 */
package app.webview;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import app.R;
import app.auth.HttpAuthenticator;
import app.browser.BrowserFragment;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.UrlRouter;

import com.burgstaller.okhttp.digest.Credentials;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;

public class AuthWebViewClient extends WebViewClient {

    public static final String TAG = AuthWebViewClient.class.getSimpleName();

    /**
     * Weak, so a WebView that outlives its fragment does not hold the fragment in memory. Each
     * callback must check for null before using it.
     */
    public final WeakReference<BrowserFragment> fragmentRef;

    public AuthWebViewClient(BrowserFragment fragment, String pageType) {
        fragmentRef = new WeakReference<BrowserFragment>(fragment);

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        BrowserFragment fragment = fragmentRef.get();
        // Every callback returns early when the fragment is gone or not added.
        if (fragment == null || !fragment.isAdded()) {
            Log.w(TAG, "no fragment when page finished");
            return;
        }

        fragment.onLoadFinished();
        String message = url + " finished";
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        BrowserFragment fragment = fragmentRef.get();
        if (fragment == null || !fragment.isAdded()) {
            return;
        }

        String message = "OK webview got auth challenge! " + view.getUrl();

        // The lookup key is the host and realm joined by one space. For example, host
        // "example.org" with realm "Staff" gives "example.org Staff". A match answers the
        // challenge at once, before WebView's saved logins are consulted.
        Credentials credential = HttpAuthenticator.findCredential(view.getUrl(), host + " " + realm);
        if (credential != null) {

            handler.proceed(credential.getUserName(), credential.getPassword());

        } else if (handler.useHttpAuthUsernamePassword()) {

            String[] auth;
            // From API 26, saved logins are read through WebViewDatabase. Older versions read them
            // from the WebView itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                WebViewDatabase instance = WebViewDatabase.getInstance(fragment.getContext());
                auth = instance.getHttpAuthUsernamePassword(host, realm);
            } else {
                auth = view.getHttpAuthUsernamePassword(host, realm);
            }

            // Only an entry of exactly two strings (user name, then password) is used. Any other
            // shape, or none at all, shows the error toast and cancels the challenge.
            if (auth != null && auth.length == 2) {

                handler.proceed(auth[0], auth[1]);
            } else  {
                Log.e(TAG,  "no credentials to handle challenge!");
                Toast.makeText(fragment.getActivity(),
                        fragment.getString(R.string.generic_error_description),
                        Toast.LENGTH_SHORT).show();
                handler.cancel();
            }
        } else {
            handler.cancel();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        BrowserFragment fragment = fragmentRef.get();
        if (fragment == null || !fragment.isAdded()) {
            // Returning true with no fragment blocks the navigation instead of letting the WebView
            // load it.
            return true;
        }

        String message = "shouldOverrideUrlLoading: " + url;

        KgoUrlAlias alias = KgoUrlCreator.INSTANCE.create(url);

        Activity activity = fragmentRef.get().getActivity();
        if (alias != null) {
            if (activity instanceof ModuleActivity) {
                // UrlRouter's answer becomes this method's return value. URLs with no alias, or an
                // activity of another type, fall through to false, so the WebView loads them
                // itself.
                return UrlRouter.handleSchemeUrl((ModuleActivity) activity, alias);
            }
        }
        return false;
    }
}
