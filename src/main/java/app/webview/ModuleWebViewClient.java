/*
 * Extends the base client with handling for POST form submissions and redirect tracking, and
 * routes app URLs to native navigation instead of loading them in the WebView. When
 * prepareFormRequest has set httpMethod to POST, shouldInterceptRequest takes the navigation
 * parent from the saved JSON form data through applyJsonParams. onPageFinished then completes that
 * POST page itself instead of calling the base version. mRedirected, set by the request-based
 * shouldOverrideUrlLoading, lets onPageFinished skip URL tracking for a page reached through a
 * redirect. The string overload asks the base class first, then UrlRouter, and otherwise passes
 * the URL to UrlRouter.routeUrlInActivity unless a login is pending.
 */
package app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.browser.BaseWebFragment;
import app.browser.WebViewFragment;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.PageNavigator;
import app.navigation.UrlRouter;
import app.valrolin.ToolbarHost;

import java.util.Iterator;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleWebViewClient extends BaseWebViewClient
{
    public static final String TAG = ModuleWebViewClient.class.getSimpleName();

    /**
     * Set when an override request reports a redirect; cleared only in the POST branch of
     * onPageFinished.
     */
    public boolean mRedirected = false;

    public ModuleWebViewClient(ModuleActivity theActivity)
    {
        super(theActivity);
    }

    @Override
    public void onPageFinished(WebView theView, String theUrl)
    {
        // A finished POST page skips the base handler entirely: the method goes back to GET, the
        // saved form fields and the pending flag are cleared, and the page is no longer treated as
        // an initial load.
        if ((httpMethod != null) && (httpMethod.equalsIgnoreCase("POST")))
        {
            httpMethod = "GET";

            postFormData = null;
            postAction = null;
            navigationPending = false;

            final ModuleActivity activity = PageNavigator.getActivity(activityRef);
            if (activity != null)
            {
                BaseWebFragment fragment = activity.getContentFragment();
                if (fragment instanceof WebViewFragment)
                {
                    WebViewFragment webViewFragment = (WebViewFragment) fragment;
                    if (webViewFragment.webView != null)
                    {
                        webViewFragment.isInitialLoad = false;
                        // The request-based override, the only place that sets mRedirected, is
                        // delivered from Android N onward. Older versions therefore always record
                        // the URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            // After a redirect, URL tracking and the loader update are skipped and
                            // the flag is cleared.
                            if (!mRedirected)
                            {
                                if (URLUtil.isNetworkUrl(theUrl))
                                {
                                    if ((null == webViewFragment.originalUrl))
                                    {
                                        webViewFragment.setOriginalUrl(theUrl);
                                    }
                                    // After a POST, lastUrl and lastAjaxUrl both take the finished
                                    // URL; originalUrl is filled only if it was still empty.
                                    webViewFragment.setLastUrl(theUrl);
                                    webViewFragment.setLastAjaxUrl(theUrl);
                                }

                                activity.updateBottomLoader(false);
                            } else
                            {
                                mRedirected = false;
                            }
                        } else
                        {
                            activity.updateBottomLoader(false);
                            if (URLUtil.isNetworkUrl(theUrl))
                            {
                                if ((null == webViewFragment.originalUrl))
                                {
                                    webViewFragment.setOriginalUrl(theUrl);
                                }
                                webViewFragment.setLastUrl(theUrl);
                                webViewFragment.setLastAjaxUrl(theUrl);
                            }
                        }
                    }
                }
            }
            // Cleared on every POST path, including those without a fragment, so a redirect cannot
            // carry over to a later page.
            mRedirected = false;
            return;
        }

        // For non-POST pages mRedirected is not reset here.
        super.onPageFinished(theView, theUrl);
    }

    @Override
    public void onPageStarted(WebView theView, String theUrl, Bitmap theFavicon)
    {
        super.onPageStarted(theView, theUrl, theFavicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView theView, WebResourceRequest theRequest)
    {
        KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(theRequest.getUrl().toString());
        // Returning null lets the WebView fetch the URL normally and bypasses the base class's
        // scheme handling.
        if (null == kgoUrl || kgoUrl.getTargetUrl() == null) {
            return null;
        }

        // Special handling for POST requests
        if (theRequest.getMethod().equalsIgnoreCase("POST") && (httpMethod != null) && (httpMethod.equalsIgnoreCase("POST")))
        {
            // Both saved fields must be present. The form data must parse as a JSON object;
            // otherwise both fields stay set and the next matching POST request parses them again.
            if ((postFormData != null) && (postAction != null))
            {
                // Process the POST request
                JSONObject jsonObject;
                try
                {
                    // Show the loader, if applicable
                    ToolbarHost toolbarHost = PageNavigator.getActivity(activityRef);
                    if (toolbarHost != null)
                    {
                        toolbarHost.showBottomLoader();
                    }

                    jsonObject = new JSONObject(postFormData);
                    this.applyJsonParams(jsonObject);

                    // Reset the POST variables
                    postAction = null;
                    postFormData = null;
                }
                catch (Exception e)
                {
                    // Malformed form data is ignored
                }
            }
        }
        // Every other case, and a POST after its parameters have been applied, still goes through
        // the base class's scheme handling.
        return super.shouldInterceptRequest(theView, theRequest);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView theView, WebResourceRequest theRequest)
    {
        if (theRequest.isRedirect()) {
            // Recorded before delegating, so onPageFinished can tell the coming page was reached
            // through a redirect.
            mRedirected = true;
        }
        return this.shouldOverrideUrlLoading(theView, theRequest.getUrl().toString());
    }

    /**
     * Helper method for parsing and applying JSON parameters found in the form POST data.
     *
     * @param theJSONObject A JSON wrapper for the post parameters
     */
    public final void applyJsonParams(final JSONObject theJSONObject) {
        try {
            Iterator<String> jsonIterator = theJSONObject.keys();
            String keyId;
            String textValue;
            while (jsonIterator.hasNext()) {
                keyId = jsonIterator.next();
                // Each value is read as text and passed on unchanged.
                textValue = theJSONObject.getString(keyId);
                // We only process the parameter for _kgourl_navigationparent since it is responsible
                // for setting the parent reference for the navigation controls.
                if (keyId.equals("_kgourl_navigationparent")) {
                    final ModuleActivity activity = PageNavigator.getActivity(activityRef);
                    if (activity != null) {
                        BaseWebFragment fragment = activity.getContentFragment();
                        if (fragment instanceof WebViewFragment) {
                            if (fragment.webView != null) {
                                try {
                                    ((WebViewFragment) fragment).setLastNavParent(textValue);
                                } catch (Exception e) {
                                    // The navigation data stays as it was
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // The remaining parameters are skipped
        }
    }
    
    /*
    * This is the two param version of shouldOverrideUrlLoading
    * */
    @Override
    public boolean shouldOverrideUrlLoading(WebView theView, String theURLStr)
    {
        // Unlike the base class, a URL that cannot be parsed or has no target is blocked outright
        // by the final return.
        final KgoUrlAlias kgoUrl = KgoUrlCreator.INSTANCE.create(theURLStr);
        if (null != kgoUrl && kgoUrl.getTargetUrl() != null) {
            // First see if this was already being overridden by the base class;
            // if so then we're done...
            if (!super.shouldOverrideUrlLoading(theView, theURLStr)) {
                final ModuleActivity activity = PageNavigator.getActivity(activityRef);
                boolean isClick = false;
                boolean isSearch = false;
                BaseWebFragment fragment  = null;
                if (activity != null) {
                    fragment = activity.getContentFragment();
                }
                // Without a web content fragment, the WebView loads the URL itself.
                if (!(fragment instanceof WebViewFragment)) {
                    return false;
                }
                // UrlRouter's own routes are tried first, then its scheme handlers; the first one
                // that takes the URL ends the override.
                if (UrlRouter.routeUrl(activity, kgoUrl)) {
                    return true;
                }
                if (UrlRouter.handleSchemeUrl(activity, kgoUrl)) {
                    return true;
                }
                // alreadyNavigatedBack is used up here, after the base override has already read
                // it for the same navigation.
                isClick = alreadyNavigatedBack || kgoUrl.getTargetUrl().equals(clickedUrl);
                alreadyNavigatedBack = false;

                if (!isClick) {
                    // For a navigation that is not a click, the current lastUrl becomes the
                    // referer.
                    fragment.setReferer(((WebViewFragment) fragment).lastUrl);
                }

                // A path such as "/search/results" contains "search", so the soft keyboard is
                // hidden below.
                isSearch = kgoUrl.getPath().contains("search");
                // Set before any page load is posted to the UI thread; nothing here sets it back.
                PageNavigator.allowStateLoss = true;

                // A navigation parent of "current" loads the page in place through PageNavigator
                // instead of routing it.
                if ("current".equals(kgoUrl.getNavigationParent())) {
                    final ModuleActivity finalActivity = activity;
                    activity.runOnUiThread(() -> PageNavigator.loadPage(finalActivity, kgoUrl));
                    return true;
                }

                // Hide the soft keyboard when following a search link
                if (isSearch) {
                    InputMethodManager inputManager = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null != inputManager) {
                        activity.runOnUiThread(() -> inputManager.hideSoftInputFromWindow(
                                theView.getWindowToken(), 0));
                    }
                }
                // While a login is pending, returning false lets the WebView load the URL itself
                // instead of routing it.
                if (!UrlRouter.loginPending){
                    final ModuleActivity finalActivity = activity;
                    activity.runOnUiThread(() -> UrlRouter.routeUrlInActivity(finalActivity, kgoUrl));
                    return true;
                }
                return false;
            } else {
                return true;
            }
        }
        return true;
    }
}
