/*
 * Main web page fragment with pull-to-refresh. It tracks the last AJAX URL, the last URL, the
 * navigation parent and the original URL. Each is stored as the target URL that KgoUrlCreator
 * produces. onRefresh reloads the first usable URL among these, falling back to the site home.
 * loadRequest starts a ReloadTask unless one is already running. That task later calls
 * updateUiForPageOptions to set refresh enablement, toolbar colours and the title. View setup
 * wires a ModuleWebViewClient, a JsBridge named "interception" and the link between the
 * KgouiWebView and the refresh layout, which onDestroyView removes.
 */
package app.browser;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.R;
import app.auth.HttpClient;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.UrlRouter;
import app.page.PageOptions;
import h.a.site.Site;
import h.a.site.Theme;
import app.util.DownloadTask;
import app.util.WebUtils;
import app.webview.JsBridge;
import app.webview.ModuleChromeClient;
import app.webview.ModuleWebViewClient;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.webview.KgouiWebView;

public class WebViewFragment extends BaseWebFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = WebViewFragment.class.getSimpleName();

    public ModuleWebViewClient interceptClient;
    /**
     * These fields are volatile, so a value written on one thread is seen by the next read on
     * another.
     */
    public volatile PageOptions pageOptions;
    public volatile String lastAjaxUrl = null;
    public volatile String lastUrl = null;
    public volatile String lastNavParent = null;
    public volatile String originalUrl = null;
    public volatile boolean isInitialLoad = false;

    @Override
    public void onPause() {
        super.onPause();
        // refreshLayout is set in onCreateView, so this relies on the view having been created.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The spinner is stopped only when the fragment is visible and the toolbar carries no tag
        // under R.string.refresh.
        if (isVisible() && activity.getToolbar().getTag(R.string.refresh) == null) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            String tag = isVisible() + "viz - KGO fragment resumed";
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_kgo;
    }

    @Override
    public String getViewModelKey() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString("url");
        } else {
            return "OKGoFragment";
        }
    }

    /**
     * True only when originalUrl parses to a link whose target is the current site's home and a
     * home URL is known. The create call runs before the null check, so it is reached with null
     * too.
     */
    public boolean isOpenedAtSiteHome() {
        KgoUrl originalLink = KgoUrlCreator.INSTANCE.create(originalUrl);
        return originalUrl != null && originalLink != null &&
            Site.homeUrl != null && Site.isCurrentSite(originalLink.getTargetUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null) return null;
        // The layout's web view must be a KgouiWebView for the casts here and in onViewCreated and
        // onDestroyView to succeed.
        webView = rootView.findViewById(R.id.boringWebViewWV);
        refreshLayout = rootView.findViewById(R.id.pullToRefreshContainer);
        refreshLayout.setOnRefreshListener(this);
        ((KgouiWebView) webView).setParentSwipeRefreshLayout(refreshLayout);

        bottomBar = rootView.findViewById(R.id.bottomBarLoader);
        // The instance is retained, so the URL fields survive a configuration change.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onRefresh() {
        UrlRouter.navigatingBack = false;
        // A null context counts as online, so the refresh goes ahead.
        if (getContext() == null || KurogoApplication.isNetworkAvailable(getContext())) {
            String url = null;
            ModuleActivity activity = (ModuleActivity) getActivity();
            if (activity != null && activity.getSupportActionBar() != null) {
                CharSequence title = activity.getSupportActionBar().getTitle();
                if (title != null) {
                    // The current title is stored in the web view tag. updateUiForPageOptions puts
                    // it back when a page has no options.
                    webView.setTag(title);
                }
            }

            // Priority order is lastAjaxUrl, then originalUrl, then the web view's URL. For
            // example, when both lastAjaxUrl and originalUrl are set, lastAjaxUrl is reloaded.
            if (lastAjaxUrl != null) {
                url = lastAjaxUrl; // ajax navigation
            } else if (originalUrl != null) {
                url = originalUrl; // original / home url
            } else {
                url = webView.getUrl(); // last url
            }

            // Empty, invalid and data: URLs are replaced by the target of originalUrl, which is
            // first set to the site home when null. For example, a web view showing a data: page
            // refreshes originalUrl's target.
            if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url) ||
                URLUtil.isDataUrl(url)
            ) {
                // If originalUrl is unavailable, we need this to re-sync originalUrl
                if(originalUrl == null) originalUrl = Site.homeUrl;

                KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);
                if (kgoUrl != null) {
                    url = kgoUrl.getTargetUrl();
                }
            }

            KgoUrlAlias alias = KgoUrlCreator.INSTANCE.create(url);
            // If the chosen URL still does not give a valid target, originalUrl is tried as a last
            // resort. If that also fails, nothing loads and the spinner stops.
            if (alias != null && URLUtil.isValidUrl(alias.getTargetUrl())) {
                loadRequest(alias, false);
            } else {
                alias = KgoUrlCreator.INSTANCE.create(originalUrl);
                if (alias != null) {
                    loadRequest(alias, false);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
            String errorMsg = "starting request, " + url;
        } else {
            Log.w(TAG, "no network, cancel onRefresh");
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * A null or empty argument clears the value. A string that does not parse to a target leaves
     * the previous value in place. setLastUrl and setOriginalUrl follow the same rule.
     */
    public void setLastAjaxUrl(String urlStr) {
        if (urlStr != null && !urlStr.isEmpty()) {
            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(urlStr);
            if (kgoUrl != null && kgoUrl.getTargetUrl() != null) {
                lastAjaxUrl = kgoUrl.getTargetUrl();
                String msg = "Set last accessed AJAX URL to: " + lastAjaxUrl;
            }
        } else {
            lastAjaxUrl = null;
        }
    }

    public void setLastUrl(String urlStr) {
        if (urlStr != null && !urlStr.isEmpty()) {
            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(urlStr);
            if (kgoUrl != null && kgoUrl.getTargetUrl() != null) {
                lastUrl = kgoUrl.getTargetUrl();
                String msg = "Set last accessed URL to: " + lastUrl;
            }
        } else {
            lastUrl = null;
        }
    }

    public void setLastNavParent(String navParentstr) {
        if (navParentstr != null && !navParentstr.isEmpty()) {
            // A known scope name is stored as is, except "current", which takes the navigation
            // parent of originalUrl. Any other string is treated as a URL and stored as its
            // target.
            if (KgoUrl.UrlTypes.getScopes().contains(navParentstr)) {
                if (navParentstr.equals("current")) {
                    KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);
                    if (kgoUrl != null && kgoUrl.getNavigationParent() != null) {
                        lastNavParent = kgoUrl.getNavigationParent();
                    }
                } else {
                    lastNavParent = navParentstr;
                }
            } else {
                KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(navParentstr);
                if (kgoUrl != null && kgoUrl.getTargetUrl() != null) {
                    lastNavParent = kgoUrl.getTargetUrl();
                }
            }
            String msg = "Set last navigation parent to: " + lastNavParent;
        } else {
            lastNavParent = null;
        }
    }

    public void setOriginalUrl(String urlStr) {
        if (urlStr != null && !urlStr.isEmpty()) {
            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(urlStr);
            if (kgoUrl != null && kgoUrl.getTargetUrl() != null) {
                originalUrl = kgoUrl.getTargetUrl();
                String msg = "Set original URL to: " + originalUrl;
            }
        } else {
            originalUrl = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unlinking stops the web view from keeping a refresh layout that belongs to the destroyed
        // view.
        if (webView != null) {
            ((KgouiWebView) webView).setParentSwipeRefreshLayout(null);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The argument is used only when originalUrl is unset, so a retained instance keeps its
        // current URL when the view is recreated.
        if (getArguments() != null && originalUrl == null) {
            setOriginalUrl(getArguments().getString("url"));
        }

        if (getActivity() != null) {
            ModuleChromeClient.configureWebView(getActivity(), webView);
            interceptClient = new ModuleWebViewClient((ModuleActivity) getActivity());
        }

        // Pages reach the bridge through the JavaScript name "interception".
        webView.addJavascriptInterface(new JsBridge(interceptClient), "interception");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        ((KgouiWebView) webView).setupQueryInterface();
        webView.setWebViewClient(interceptClient);
    }

    /**
     * A null options object disables pull-to-refresh and puts back a blank title from the web
     * view tag, where onRefresh keeps it. The tag on
     * refreshLayout mirrors its enabled state so that other code can read it back.
     */
    public void updateUiForPageOptions(PageOptions options) {
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null) {
            Log.w(TAG, "Activity is null when setting UI for page options.");
            return;
        }
        if (options != null) {
            refreshLayout.setEnabled(options.pullToRefresh);
            refreshLayout.setTag(options.pullToRefresh);
            Theme theme = Site.getSiteTheme();
            if (theme != null) {
                activity.getToolbar().setBackgroundColor(theme.backgroundColor);
                activity.getToolbar().setTitleTextColor(theme.titleTextColor);
            }
            if (activity.getSupportActionBar() != null) {
                // A non-empty title from the options wins; otherwise the page's own title is
                // shown.
                String title = !TextUtils.isEmpty(options.title) ? options.title : WebUtils.getPageTitle(webView);
                activity.getSupportActionBar().setTitle(title);
            }
        } else {
            Log.e(TAG, "null options, check for title in tag");
            if (webView.getTag() != null &&
                    activity.getSupportActionBar() != null &&
                    TextUtils.isEmpty(activity.getSupportActionBar().getTitle())) {
                activity.getSupportActionBar().setTitle((CharSequence) webView.getTag());
                webView.setTag("");
            }
            // Remove pull to refresh for pages without options
            refreshLayout.setEnabled(false);
            refreshLayout.setTag(false);
        }
    }

    /**
     * While a ReloadTask is in flight (loading is true) every new request is dropped, including
     * refreshes, whose spinner then stops.
     */
    public void loadRequest(KgoUrlAlias alias,  boolean allowWhileLoading){
        if (loading) {
            if (alias != null) {
                String msg = "dropped request! " + alias.getTargetUrl();
            }
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }
        // A null alias means a refresh of originalUrl, filled from the "url" argument or else the
        // site home when it is unset.
        if (alias == null) {
            //do refresh
            if (originalUrl == null) {
                Bundle args = getArguments();
                if (args != null) {
                    originalUrl = args.getString("url");
                    if (originalUrl == null) {
                        originalUrl = Site.homeUrl;
                    }
                }
            }

            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);
            if (kgoUrl != null) {
                // show loader
                if (!refreshLayout.isRefreshing() && HttpClient.isNetworkUrl(kgoUrl.getTargetUrl())) {
                    Activity activity = getActivity();
                    if (activity instanceof ModuleActivity) {
                        ((ModuleActivity) activity).showBottomLoader();
                    }
                }
                ReloadTask originalTask = new ReloadTask(this, referer, kgoUrl.getTargetUrl());
                originalTask.allowWhileLoading = allowWhileLoading;
                // The true argument reaches doInBackground's params, which ReloadTask does not
                // read.
                originalTask.execute(true);
            }
        } else {
            // allowWhileLoading applies only to the refresh path above; this task keeps its
            // default of false. originalUrl is updated afterwards, so a later refresh reloads this
            // page.
            ReloadTask loadTask = new ReloadTask(this, referer, alias.getTargetUrl());
            loadTask.execute();
            originalUrl = alias.getTargetUrl();
        }
    }

    @Override
    public void bindViewModel(KgoUrlAlias alias) {
        // Binding always loads through loadRequest, so it is dropped while another load is
        // running.
        loadRequest(alias, false);
    }

    public void downloadAndOpen(String urlSource, ModuleActivity activity) {
        // execute only queues the download, so the loader is hidden immediately rather than when
        // the download ends.
        new DownloadTask(urlSource, activity).execute();
        activity.hideBottomLoader();
    }

}
