/*
 * Handles navigation in login pages. URLs go first to BaseWebViewClient. Then a login return URL
 * finishes the login. A login action that carries a return API is handled here through
 * LoginHandler, while other login aliases start LoginFragment. Everything else loads normally. A
 * WebView tag set by ConfirmLoginRunnable links a handled action to the next onPageFinished, which
 * clears the tag and decides whether to hide the bottom loader.
 */
package app.webview;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.R;
import app.auth.LoginHandler;
import app.browser.LoginFragment;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.PageNavigator;
import app.navigation.UrlRouter;
import app.settings.KurogoSettings;
import app.settings.LoginReturn;
import app.util.LoginUtils;

import welbemex.kurogo.activity.ModuleActivity;

public class LoginClient extends BaseWebViewClient {

    public static final String TAG = LoginClient.class.getSimpleName();

    /**
     * Set true on every page finish. Reset to false only when a URL falls through to normal
     * loading.
     */
    public boolean loginFinished = false;

    public LoginClient(ModuleActivity activity) {
        super(activity);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        loginFinished = true;

        ModuleActivity activity = PageNavigator.getActivity(super.activityRef);
        if (activity == null) {
            Log.w(TAG, "activity gone, login finished");
            return;
        }

        // With no tag, the loader is hidden. With the tag present, the tag is cleared and the
        // loader is hidden only while UrlRouter.loginPending is true.
        if (webView.getTag(R.string.confirm_credential_msg) == null) {
            activity.updateBottomLoader(false);
        } else {
            webView.setTag(R.string.confirm_credential_msg, null);
            if (UrlRouter.loginPending) {
                activity.updateBottomLoader(false);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final Uri uri = request.getUrl();
        String url = uri.toString();

        // The request overload turns the URL into a string and reuses the string overload, so both
        // paths share one set of rules.
        return shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        String message = "login client should override " + url;

        if (super.shouldOverrideUrlLoading(webView, url)) {
            return true;
        }

        ModuleActivity activity = PageNavigator.getActivity(super.activityRef);
        KgoUrlAlias alias = KgoUrlCreator.INSTANCE.create(url);

        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "null activity, leaving login fragment");
            return true;
        }

        // The return URI is checked by prefix before any alias test, so a return URL always
        // finishes the login here.
        if (url.startsWith(LoginReturn.loginReturnUri)) {
            LoginFragment.finishLogin(activity, url);
            return true;
        }

        // For example, a URL that is a login action and carries "_kgologin_return_api" is handled
        // inline. A login alias that is not such an action opens LoginFragment instead.
        if (LoginUtils.hasLoginAction(alias)) {
            if (LoginUtils.isLoginAction(alias)) {
                final ModuleActivity loginActivity = activityRef.get();
                Bundle extras = LoginUtils.extractLoginExtras(KgoUrlCreator.INSTANCE.create(url));

                boolean ret = true;
                // check for login return api
                if (!extras.containsKey("_kgologin_return_api")) {
                    // With no return API, false lets the WebView load the URL itself. If
                    // LoginHandler declines the action, ret stays true and the load is blocked.
                    ret = false;
                } else if (LoginHandler.handleAction(UrlRouter.isDeviceSecure(loginActivity),
                        loginActivity, extras, KurogoSettings.getGlobalPrefs())) {
                    // The runnable sets the confirm tag before loadPage, so the resulting
                    // onPageFinished sees it.
                    loginActivity.runOnUiThread(new ConfirmLoginRunnable(this,
                            loginActivity, webView));
                    loginActivity.loadPage(url, false);
                }

                return ret;
            }
            LoginFragment.startLogin(url);
            return true;
        }

        Log.w(TAG, "login client override, default returns false");
        loginFinished = false;
        return false;
    }
}
