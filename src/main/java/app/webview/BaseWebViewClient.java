/*
 * Drives a WebView for a ModuleActivity by keeping per-page navigation state in public fields: the
 * HTTP method, the clicked link, the pending-AJAX flag and the saved POST fields. The JsBridge
 * callbacks prepareAjaxRequest and prepareFormRequest fill that state before a load,
 * shouldOverrideUrlLoading reads it to decide whether a load goes ahead, and onPageFinished clears
 * it. The activity is held only weakly and is fetched again through PageNavigator.getActivity in
 * each callback, so UI work is skipped once the activity is gone. Page-finish, auth and override
 * callbacks ignore a WebView that is not the current content fragment's view, and requests that
 * UrlRouter handles as a scheme get an empty page.
 */
package app.webview;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import app.R;
import app.auth.HttpAuthenticator;
import app.auth.HttpClient;
import app.browser.BaseWebFragment;
import app.browser.WebViewFragment;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.PageNavigator;
import app.navigation.UrlRouter;
import app.valrolin.NetworkAwareActivity;
import app.valrolin.ToolbarHost;

import com.burgstaller.okhttp.digest.Credentials;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.webview.KgouiWebView;

public class BaseWebViewClient extends WebViewClient implements JsBridge.JsCallback
{
    public static final String TAG = BaseWebViewClient.class.getSimpleName();

    /**
     * Set to true by prepareFormRequest for GET forms, so the next shouldOverrideUrlLoading treats
     * that load as a click; reading it here does not clear it.
     */
    public boolean alreadyNavigatedBack = false;
    /**
     * Holds the parsed target URL of the last clicked link, not the raw string. It is compared
     * with navigation targets, is used as a fallback in the auth challenge, and is cleared when a
     * page finishes.
     */
    public String clickedUrl;
    /**
     * Held weakly so this client does not keep a destroyed activity alive; every use goes through
     * PageNavigator.getActivity and checks for null.
     */
    public final WeakReference<ModuleActivity> activityRef;
    /**
     * Reset to "GET" when each page finishes; the prepare methods overwrite it, and a value of
     * "POST" switches the subclass into its form-post handling.
     */
    public String httpMethod;
    public String postAction;
    public String postFormData;

    // A variable to track whether navigation is already pending as a result of AJAX intercept.
    //   - This is used to reset state in onPageFinished(), where it is reset.
    public boolean navigationPending;

    public BaseWebViewClient(ModuleActivity theActivity)
    {
        activityRef = new WeakReference<>(theActivity);
    }

    /**
     * Copies ajax.payload into httpMethod and raises navigationPending, so the page that finishes
     * next does not overwrite the fragment's lastUrl.
     */
    public void prepareAjaxRequest(JsBridge.AjaxRequest ajax) {
        httpMethod = ajax.payload;
        navigationPending = true;
    }

    @Override
    public void onPageFinished(WebView view, String theUrl) {
        // Checked first, so a stray WebView cannot reset this client's state for the real page.
        if (isForeignView(view)) {
            return;
        }
        // If the onPageFinished is triggered, we always want to
        // reset the HTTP method to "GET" on the WebView
        httpMethod = "GET";

        final ModuleActivity activity = PageNavigator.getActivity(activityRef);
        if (activity != null) {
            activity.updateBottomLoader(false);

            BaseWebFragment fragment = activity.getContentFragment();
            if (fragment instanceof WebViewFragment && URLUtil.isNetworkUrl(theUrl))
            {
                WebViewFragment webViewFragment = (WebViewFragment) fragment;

                // This section of code sets page tracking variables in the fragment.
                String urlOriginal = webViewFragment.originalUrl;
                String urlLast =     webViewFragment.lastUrl;
                // originalUrl is recorded only while either tracking value is still null, which is
                // the fragment's first network page.
                if (null == urlOriginal || null == urlLast) {
                    webViewFragment.setOriginalUrl(theUrl);
                }
                // During AJAX-driven navigation, lastUrl keeps the page that was current before
                // the request.
                if (!navigationPending) {
                    webViewFragment.setLastUrl(theUrl);
                }
            }

            if (view instanceof KgouiWebView) {
                // The intercept script is injected again after every finished page, because a new
                // document does not keep script that was evaluated in the previous one.
                view.evaluateJavascript(JsBridge.getInterceptHeader(), null);
                view.evaluateJavascript("window.location.href", result -> {
                    if (!result.equals("null")) {
                        String url = result.substring(1, result.length() - 1).replace("\\\\", "\\");
                        url = url.replace("\\\"", "\"");
                        // The callback runs later, so the activity and fragment are looked up
                        // again instead of reusing the ones captured earlier.
                        final ModuleActivity finalActivity = PageNavigator.getActivity(activityRef);
                        if (finalActivity != null) {
                            BaseWebFragment finalFragment = finalActivity.getContentFragment();
                            if (finalFragment instanceof WebViewFragment && URLUtil.isNetworkUrl(url))
                            {
                                try {
                                    // lastAjaxUrl receives the parsed target URL. The navigation
                                    // parent is replaced only when the URL carries one, so a URL
                                    // without a parent keeps the previous one.
                                    KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(url);
                                    if (null != kgoUrl) {
                                        ((WebViewFragment) finalFragment).setLastAjaxUrl(kgoUrl.getTargetUrl());
                                        if (kgoUrl.getNavigationParent() != null) {
                                            ((WebViewFragment) finalFragment).setLastNavParent(kgoUrl.getNavigationParent());
                                        }
                                    }

                                } catch (Exception e) {
                                    // Malformed URLs are ignored
                                }
                            }
                        }
                    }
                });
                ((KgouiWebView)view).hideAddressBarIfNeeded();
            }
        }

        // This is a potentially necessary step to clean up variables from the previous page.
        setClickLink(null);
        // Cleared last, so the checks above still saw the pending state from prepareAjaxRequest.
        navigationPending = false;
    }

    @Override
    public void onReceivedError(WebView theView, int theErrorCode, String theDescription, String theUrl) {
        // Only hides the loader and logs the error; the navigation state is left untouched.
        ToolbarHost toolbarHost = PageNavigator.getActivity(this.activityRef);
        if (toolbarHost != null) {
            toolbarHost.hideBottomLoader();
        }

        Log.e(TAG, "Error loading page | Error code: " + theErrorCode + " : " + theDescription + " | URL: " + theUrl);
    }

    /**
     * Tries credential sources in order: the HttpAuthenticator store, then the username and
     * password saved by the WebView, then reopening the clicked link. If none of these applies, it
     * shows an error toast and cancels.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView theView, HttpAuthHandler theHandler, String theHost, String theRealm)
    {
        if (isForeignView(theView))
        {
            return;
        }
        // The lookup key joins host and realm with a space; host h and realm r give "h r".
        Credentials cred = HttpAuthenticator.findCredential(theView.getUrl(), theHost + " " + theRealm);

        if (null != cred)
        {
            theHandler.proceed(cred.getUserName(), cred.getPassword());
            return;
        }

        final ModuleActivity activity = PageNavigator.getActivity(activityRef);
        if (activity == null)
        {
            Log.e(TAG, "no activity, cancel auth challenge!");
            // Cancelled so the load does not wait on a challenge that nobody can answer.
            theHandler.cancel();
            return;
        }
        // A false result means the WebView does not consider its stored credentials usable for
        // this challenge, so they are not tried.
        if (theHandler.useHttpAuthUsernamePassword())
        {
            String[] credentials;
            // Saved credentials come from WebViewDatabase on Android O and later, and from the
            // WebView's own getter before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                WebViewDatabase db = WebViewDatabase.getInstance(activity);
                credentials = db.getHttpAuthUsernamePassword(theHost, theRealm);
            } else {
                credentials = theView.getHttpAuthUsernamePassword(theHost, theRealm);
            }

            // Credentials are used only when they form a complete username and password pair.
            if ((credentials != null) && (credentials.length == 2))
            {
                theHandler.proceed(credentials[0], credentials[1]);
                return;
            }
        }

        // Hands the clicked link to PageNavigator and returns without calling proceed or cancel on
        // the handler.
        if (!TextUtils.isEmpty(clickedUrl))
        {
            PageNavigator.loadUrlString(activity, clickedUrl);
            return;
        }

        Log.e(TAG, "error - can't handle challenge!");
        Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_LONG).show();
        theHandler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView theView, WebResourceRequest theRequest)
    {
        KgoUrlAlias kgoUrl = KgoUrlCreator.INSTANCE.create(theRequest.getUrl().normalizeScheme().toString());
        if (kgoUrl == null) {
            return super.shouldInterceptRequest(theView, theRequest);
        }
        ModuleActivity activity = PageNavigator.getActivity(activityRef);
        if (UrlRouter.handleSchemeUrl(activity,kgoUrl)){
            // An empty HTML body stops the WebView from fetching a URL that UrlRouter has already
            // acted on. This method runs on a WebView background thread, not the UI thread.
            ByteArrayInputStream stream = new ByteArrayInputStream(new byte[0]);
            return new WebResourceResponse("text/html", "utf-8", stream);
        }
        return super.shouldInterceptRequest(theView,theRequest);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView theView, WebResourceRequest theRequest)
    {
        // The call is dispatched virtually, so a subclass override of the string version also
        // handles requests that come in through this overload.
        return this.shouldOverrideUrlLoading(theView, theRequest.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView theView, String theURLStr)
    {
        if (super.shouldOverrideUrlLoading(theView, theURLStr)) {
            return true;
        }

        KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(theURLStr);
        // URLs that cannot be parsed are left to the WebView to load. Parseable URLs from a
        // foreign view are blocked.
        if (kgoUrl == null) {
            return false;
        } else if (isForeignView(theView)) {
            return true;
        }

        final ModuleActivity activity = PageNavigator.getActivity(activityRef);
        if (activity != null) {
            // While offline, a target host that HttpClient does not allow is blocked: loading
            // stops and a connection toast is shown.
            if (!KurogoApplication.isNetworkAvailable(KurogoApplication.instance) && !HttpClient.isAllowedUrl(kgoUrl.getTargetUrl())) {
                //handle non-accessible host
                String url = kgoUrl.getTargetUrl();
                theView.stopLoading();
                KgoUrl validUrl = KgoUrlCreator.INSTANCE.create(url);
                if (validUrl == null || !HttpClient.isAllowedUrl(validUrl.getTargetUrl())) {  // Default no internet handling
                    NetworkAwareActivity.showToastErrorFromCallback(R.string.error_connection_not_established_detail);
                }
                return true;
            }

            BaseWebFragment fragment = activity.getContentFragment();
            if (fragment instanceof WebViewFragment) {
                if (fragment.webView != null) {
                    ((WebViewFragment) fragment).setLastNavParent(kgoUrl.getNavigationParent());
                }
                // Reads alreadyNavigatedBack without clearing it, so a subclass can still read it
                // later in the same navigation.
                boolean isClick = alreadyNavigatedBack || (kgoUrl.getTargetUrl() != null && kgoUrl.getTargetUrl().equals(clickedUrl));
                if (isClick) {
                    ((WebViewFragment) fragment).isInitialLoad = false;
                }
            }

            // Posted to the UI thread because the loader is a view update.
            activity.runOnUiThread(() -> activity.showBottomLoader());
        }

        // Returning false lets the WebView load the URL itself.
        return false;
    }

    /**
     * form.data is copied into httpMethod and must not be null, since equalsIgnoreCase is called
     * on it. GET sets alreadyNavigatedBack. POST stores form.url in postAction and form.method in
     * postFormData, but only when the content fragment has a WebView. Any other value only changes
     * httpMethod.
     */
    public void prepareFormRequest(JsBridge.FormSubmission form){
        this.httpMethod = form.data;
        if (httpMethod.equalsIgnoreCase("GET")) {
            alreadyNavigatedBack = true;
        } else if (httpMethod.equalsIgnoreCase("POST")) {
            final ModuleActivity activity = PageNavigator.getActivity(activityRef);
            if (activity != null) {
            BaseWebFragment fragment = activity.getContentFragment();
            if (fragment != null && fragment.webView != null){
                postAction = form.url;
                postFormData = form.method;}
            }
        }

    }

    @Override
    public void onReceivedError(WebView theView, WebResourceRequest theRequest, WebResourceError theError)
    {
        // Adapts the request-based error callback to the legacy signature, so both paths share one
        // handler.
        onReceivedError(theView, theError.getErrorCode(), theError.getDescription().toString(), theRequest.getUrl().toString());
    }

    /**
     * Returns true only when the activity exists, is not finishing, the app is in the foreground,
     * and the view is not the content fragment's WebView (or there is no fragment or WebView). In
     * every other case, including a missing activity or a backgrounded app, callbacks proceed as
     * normal.
     */
    public final boolean isForeignView(WebView view) {
        final ModuleActivity activity = PageNavigator.getActivity(activityRef);
        boolean isForeign = false;
        if (activity != null && !activity.isFinishing() && KurogoApplication.isInForeground()) {
            BaseWebFragment fragment = activity.getContentFragment();
            if (fragment == null || fragment.webView == null || !fragment.webView.equals(view)) {
                isForeign = true;
            }
        }
        return isForeign;
    }

    public void setClickLink(String urlStr) {
        // null or an empty string clears the link. A string that cannot be parsed, or that has no
        // target URL, leaves the previous value unchanged.
        if (null == urlStr || urlStr.isEmpty()) {
            clickedUrl = null;
        } else {
            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(urlStr);
            if (kgoUrl != null && kgoUrl.getTargetUrl() != null) {
                clickedUrl = kgoUrl.getTargetUrl();
            }
        }
    }
}
