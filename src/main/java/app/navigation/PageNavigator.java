/*
 * Turns URLs into displayed web pages for a ModuleActivity. loadHomePage, loadUrlString and
 * loginAndLoad resolve a KgoUrlAlias, and loadPage lets UrlRouter claim it or else fetches it with
 * the shared OkHttp client. readResponseParts, createFragment and showFragment turn a response
 * into a committed fragment with its web view filled. Static flags are shared across calls:
 * allowStateLoss here, and UrlRouter's returningFromLogin and loginPending, which these methods
 * reset once used. Back stack entries are named by page URL, which is what lets loadPageAfterHome
 * pop back to the home page.
 */
package app.navigation;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.R;
import app.auth.HttpClient;
import app.browser.BaseWebFragment;
import app.browser.BrowserFragment;
import app.browser.NoNavBrowserFragment;
import app.browser.WebViewFragment;
import app.error.ErrorHandler;
import app.page.PageOptions;
import h.a.site.Site;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class PageNavigator {
    private static final String TAG = PageNavigator.class.getSimpleName();
    /**
     * One-shot switch: when true, the next showFragment commits with commitAllowingStateLoss and
     * then resets it to false.
     */
    public static boolean allowStateLoss;

    /**
     * Falls back to the manifest default site URL when the site home URL is missing or does not
     * resolve; if that also fails, nothing is loaded.
     */
    public static void loadHomePage(ModuleActivity moduleActivity) {
        KgoUrlAlias homeUrl = KgoUrlCreator.INSTANCE.create(Site.homeUrl);
        if (Site.homeUrl == null || homeUrl == null) {
            Log.e(TAG, "Site home URL is null, trying manifest home URL instead.");
            homeUrl = KgoUrlCreator.INSTANCE.create(KurogoApplication.getDefaultSiteUrl());
            if (homeUrl == null) {
                return;
            }
        } else {
            new StringBuilder("Loading home URL: ").append(homeUrl.getUrl());
        }
        loadPage(moduleActivity, homeUrl);
    }

    public static void loadUrlString(ModuleActivity moduleActivity, String urlString) {
        KgoUrlAlias url = KgoUrlCreator.INSTANCE.create(urlString);
        // A null or unresolvable string sends the user to the home page instead of failing.
        if (urlString == null || url == null) {
            Log.e(TAG, "URL string passed to fragment maker is null, going back home instead.");
            loadHomePage(moduleActivity);
            return;
        }
        new StringBuilder("Loading URL: ").append(url.toString());
        loadPage(moduleActivity, url);
    }

    /**
     * Steps run in order. UrlRouter may consume the URL entirely; otherwise the toolbar is updated
     * and an asynchronous GET is queued whose PageResponseCallback handles the result. A null
     * request builder means no request is sent.
     */
    public static void loadPage(ModuleActivity moduleActivity, KgoUrlAlias kgoUrlAlias) {
        BaseWebFragment baseWebFragment = moduleActivity.getContentFragment();
        if (UrlRouter.routeUrl(moduleActivity, kgoUrlAlias)) {
            new StringBuilder("HandleKGO handles setOkFragment for URL: ").append(kgoUrlAlias.getUrl());
            return;
        }
        // The toolbar is brought up to date for the page read before routing.
        moduleActivity.updateToolbarForFragment(baseWebFragment);
        PageResponseCallback pageResponseCallback = new PageResponseCallback(moduleActivity, kgoUrlAlias);
        Request.Builder requestBuilder = HttpClient.newRequestBuilder(kgoUrlAlias.getResolvedUrl());
        if (requestBuilder != null) {
            // The loader is shown and a Referer is sent only when a content fragment exists. The
            // header is skipped when the referer equals the target URL, so a reload does not cite
            // itself.
            if (baseWebFragment != null) {
                String referer = baseWebFragment.referer;
                moduleActivity.showBottomLoader();
                if (referer != null && !referer.equals(kgoUrlAlias.getUrl())) {
                    requestBuilder.header("Referer", referer);
                }
            }
            Request request = requestBuilder.build();
            // Only the first load after returning from login bypasses the HTTP cache, because the
            // flag is cleared right after the call is queued, so that page is fetched fresh from
            // the network.
            if (UrlRouter.returningFromLogin) {
                new StringBuilder("Returning from login, force network for URL: ").append(kgoUrlAlias.getUrl());
                OkHttpClient client = HttpClient.getClient();
                // rebuild the request so it bypasses the cache
                Request.Builder forceNetworkBuilder = request.newBuilder();
                forceNetworkBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                client.newCall(forceNetworkBuilder.build()).enqueue(pageResponseCallback);
                UrlRouter.setReturningFromLogin(false);
                return;
            }
            HttpClient.getClient().newCall(request).enqueue(pageResponseCallback);
        }
    }

    /**
     * Marks a login as pending, then fetches the given URL, or the site home URL when the string
     * is empty or does not resolve. Both outcomes hand off to PageResponseCallback and then clear
     * the pending and returning-from-login flags.
     */
    public static void loginAndLoad(final ModuleActivity moduleActivity, String urlString) {
        final KgoUrlAlias kgoUrlAlias;
        UrlRouter.loginPending = true;
        if (!TextUtils.isEmpty(urlString) && KgoUrlCreator.INSTANCE.create(urlString) != null) {
            kgoUrlAlias = KgoUrlCreator.INSTANCE.create(urlString);
        } else {
            kgoUrlAlias = KgoUrlCreator.INSTANCE.create(Site.homeUrl);
        }
        if (kgoUrlAlias != null) {
            HttpClient.fetch(kgoUrlAlias.getResolvedUrl(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    PageResponseCallback.handleFailure(e, moduleActivity);
                    UrlRouter.loginPending = false;
                    UrlRouter.setReturningFromLogin(false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    PageResponseCallback.handleResponse(moduleActivity, response, kgoUrlAlias);
                    UrlRouter.loginPending = false;
                    UrlRouter.setReturningFromLogin(false);
                    // The login loader marker stored as a toolbar tag is cleared only on a
                    // response, not on failure.
                    moduleActivity.getToolbar().setTag(R.id.loginLoader, null);
                }
            });
        }
    }

    // Returns {base URL, body, MIME type, encoding}, or null when there is no body or it cannot be read.
    public static String[] readResponseParts(Response response) {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        MediaType mediaType = body.contentType();
        String[] parts = new String[4];
        if (mediaType == null || TextUtils.isEmpty(mediaType.toString())) {
            parts[2] = "text/html";
            parts[3] = "utf-8";
        } else {
            // Splits on the first semicolon only. For example, "application/json" gives MIME
            // "application/json" with the default "utf-8", while "text/html; charset=UTF-8" gives
            // "text/html" and the trimmed remainder "charset=UTF-8" as parts[3].
            String[] split = mediaType.toString().split(";", 2);
            if (split.length == 0) {
                parts[2] = "text/html";
                parts[3] = "utf-8";
            } else {
                if (TextUtils.isEmpty(split[0])) {
                    parts[2] = "text/html";
                } else {
                    parts[2] = split[0].trim();
                }
                if (split.length > 1) {
                    if (TextUtils.isEmpty(split[1])) {
                        parts[3] = "utf-8";
                    } else {
                        parts[3] = split[1].trim();
                    }
                } else {
                    parts[3] = "utf-8";
                }
            }
        }
        // Takes the URL of the request that produced this response, which after OkHttp follows
        // redirects is the page that actually answered.
        parts[0] = response.request().url().toString();
        // Non-inline types (PDF, images, audio) leave the body unread, so parts[1] stays null for
        // them.
        if (isInlineMimeType(parts[2])) {
            try {
                parts[1] = body.string();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "i/o exception in fragment: " + e.getMessage());
                // A read failure is reported through ErrorHandler and returns null, the same
                // result as a missing body.
                ErrorHandler.handle(KurogoApplication.instance);
                Log.w(TAG, "have a Kurogo Error");
                return null;
            }
        }
        return parts;
    }

    /**
     * Returns false for exactly "application/pdf", any type starting with "image/", or any type
     * containing "audio/"; everything else, for example "text/html", counts as inline. The
     * argument must not be null.
     */
    public static boolean isInlineMimeType(String mimeType) {
        return (mimeType.equals("application/pdf") || mimeType.startsWith("image/") || mimeType.contains("audio/")) ? false : true;
    }

    /**
     * Pops every back stack entry above the one named by the home URL, keeping the home entry
     * itself since the flags are 0, then loads the new page on top of it.
     */
    public static void loadPageAfterHome(ModuleActivity moduleActivity, KgoUrlAlias kgoUrlAlias) {
        new StringBuilder("check for home? ").append(Site.homeUrl);
        moduleActivity.getSupportFragmentManager().popBackStack(Site.homeUrl, 0);
        loadPage(moduleActivity, kgoUrlAlias);
    }

    /**
     * Returns the activity only if it is still referenced and the app is in the foreground.
     * Otherwise it logs and returns null, so the caller can drop its fragment work.
     */
    public static ModuleActivity getActivity(WeakReference<ModuleActivity> weakReference) {
        ModuleActivity moduleActivity = weakReference.get();
        if (moduleActivity != null && KurogoApplication.isInForeground()) {
            return moduleActivity;
        }
        Log.w(TAG, "dropping fragment transaction, callback returned to null activity");
        return null;
    }

    /**
     * Chooses the fragment type. Non-external URLs get a WebViewFragment. External ones get a
     * BrowserFragment unless _kgourl_nativebrowser is present; then "internal_page" gives a
     * NoNavBrowserFragment, and any other value gives a WebViewFragment only when the current
     * page's original host matches the target host, else a BrowserFragment.
     */
    public static BaseWebFragment createFragment(ModuleActivity moduleActivity, PageOptions pageOptions, String referer, KgoUrlAlias kgoUrlAlias) {
        BaseWebFragment fragment = null;
        if (!kgoUrlAlias.isType("external")) {
            String url = kgoUrlAlias.getUrl();
            WebViewFragment webViewFragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            webViewFragment.setArguments(bundle);
            webViewFragment.pageOptions = pageOptions;
            webViewFragment.setReferer(referer);
            return webViewFragment;
        } else if (!kgoUrlAlias.hasParam("_kgourl_nativebrowser")) {
            // This path returns without setting the referer or the page options.
            return BrowserFragment.newInstance(kgoUrlAlias.getUrl());
        } else {
            if ("internal_page".equals(kgoUrlAlias.getQueryValue("_kgourl_nativebrowser"))) {
                new StringBuilder("make fragment (no nav browser) ").append(kgoUrlAlias.getUrl());
                NoNavBrowserFragment noNavFragment = NoNavBrowserFragment.newInstance(kgoUrlAlias.getUrl());
                noNavFragment.pageInfo = pageOptions;
                fragment = noNavFragment;
            } else {
                BaseWebFragment current = moduleActivity.getContentFragment();
                // Same-host check: an original URL and a target on the same host keep the page in
                // a WebViewFragment. A different or missing target host falls through to
                // BrowserFragment.
                if (current instanceof WebViewFragment) {
                    KgoUrl originalUrl = KgoUrlCreator.INSTANCE.create(((WebViewFragment) current).originalUrl);
                    if (originalUrl != null && !TextUtils.isEmpty(originalUrl.getUrl())) {
                        // stay in the app's web view while the link points to the same host
                        String host = Uri.parse(originalUrl.getUrl()).getHost();
                        String targetHost = Uri.parse(kgoUrlAlias.getUrl()).getHost();
                        if (targetHost != null && targetHost.equals(host)) {
                            String url = kgoUrlAlias.getUrl();
                            WebViewFragment webViewFragment = new WebViewFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            webViewFragment.setArguments(bundle);
                            webViewFragment.pageOptions = pageOptions;
                            new StringBuilder("make external kgo browser").append(kgoUrlAlias.getUrl());
                            fragment = webViewFragment;
                        }
                    }
                }
            }
            if (fragment == null) {
                new StringBuilder("make browser fragment ").append(kgoUrlAlias.getUrl());
                fragment = BrowserFragment.newInstance(kgoUrlAlias.getUrl());
            }
            // Every fragment built in this branch gets the referer here, including the same-host
            // WebViewFragment.
            fragment.setReferer(referer);
            return fragment;
        }
    }

    /**
     * Loads the prepared parts into the fragment's web view, using parts[0] as both base URL and
     * history URL, then hides the loader shown in loadPage. The fragment's webView must already
     * exist.
     */
    public static void loadFragmentData(BaseWebFragment baseWebFragment, String[] parts) {
        baseWebFragment.webView.loadDataWithBaseURL(parts[0], parts[1], parts[2], parts[3], parts[0]);
        FragmentActivity activity = baseWebFragment.getActivity();
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).hideBottomLoader();
        }
    }

    public static void showFragment(ModuleActivity moduleActivity, KgoUrlAlias kgoUrlAlias, BaseWebFragment baseWebFragment, String[] parts) {
        FragmentManager supportFragmentManager = moduleActivity.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // A "current" navigation parent replaces the page in place without a back stack entry. It
        // also carries over the current WebViewFragment's original URL, so later same-host checks
        // in createFragment keep using the first page's host.
        if ("current".equals(kgoUrlAlias.getNavigationParent())) {
            BaseWebFragment current = moduleActivity.getContentFragment();
            if ((current instanceof WebViewFragment) && (baseWebFragment instanceof WebViewFragment)) {
                String originalUrl = ((WebViewFragment) current).originalUrl;
                ((WebViewFragment) baseWebFragment).setOriginalUrl(originalUrl);
                new StringBuilder("Original URL in replaced fragment set to: ").append(originalUrl);
            }
            transaction.replace(R.id.content_frame, baseWebFragment, kgoUrlAlias.getUrl());
        } else {
            // Other pages are pushed with the URL as both the tag and the back stack name, which
            // loadPageAfterHome relies on to find the home entry.
            transaction.replace(R.id.content_frame, baseWebFragment, kgoUrlAlias.getUrl());
            // put the transaction on the back stack under the page URL
            String backStackName = kgoUrlAlias.getUrl();
            if (!transaction.isAddToBackStackAllowed()) {
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            transaction.addToBackStack(backStackName);
        }
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
            allowStateLoss = false;
        } else {
            transaction.commit();
        }
        // Runs the commit immediately so the fragment is attached before its web view is loaded
        // with the data.
        supportFragmentManager.executePendingTransactions();
        loadFragmentData(baseWebFragment, parts);
        if (baseWebFragment instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) baseWebFragment;
            if (webViewFragment.pageOptions != null) {
                webViewFragment.updateUiForPageOptions(webViewFragment.pageOptions);
            }
        } else if (baseWebFragment instanceof BrowserFragment) {
            BrowserFragment browserFragment = (BrowserFragment) baseWebFragment;
            PageOptions pageInfo = browserFragment.pageInfo;
                // The options button's enabled state and its tag are both set from
                // pageInfo.optionsEnabled; with no pageInfo, both are false.
                if (browserFragment.getActivity() == null) {
                    Log.w(BrowserFragment.TAG, "Activity is null when setting UI for page options.");
                } else if (pageInfo != null) {
                    browserFragment.pageOptionsButton.setEnabled(pageInfo.optionsEnabled);
                    browserFragment.pageOptionsButton.setTag(Boolean.valueOf(pageInfo.optionsEnabled));
                } else {
                    browserFragment.pageOptionsButton.setEnabled(false);
                    browserFragment.pageOptionsButton.setTag(Boolean.valueOf(false));
                }
        }
        // The toolbar follows the new page last, after the data load and UI update.
        moduleActivity.updateToolbarForFragment(baseWebFragment);
        new StringBuilder("MGR tag ").append(baseWebFragment.referer);
    }
}
