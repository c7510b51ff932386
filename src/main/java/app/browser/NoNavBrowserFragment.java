/*
 * Shows a web page without the navigation buttons and adds pull-to-refresh, reusing
 * BrowserFragment's loading path. It swaps in its own layout, web view, loader bar, page type and
 * view-model key. A pull gesture reloads the current page through bindViewModel, and
 * onLoadFinished stops the refresh spinner.
 */
package app.browser;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.R;
import app.kgo.url.KgoUrlCreator;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

public class NoNavBrowserFragment extends BrowserFragment implements SwipeRefreshLayout.OnRefreshListener {
    public final static String TAG = NoNavBrowserFragment.class.getSimpleName();

    /**
     * creates a browser fragment without navigation buttons for the given address
     *
     * @param urlStr address to show
     */
    public static NoNavBrowserFragment newInstance(String urlStr) {
        Log.i(TAG,"set NoNav argument "+urlStr);

        NoNavBrowserFragment frag = new NoNavBrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", urlStr);
        frag.setArguments(args);

        return frag;
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_browser_no_nav;
    }

    @Override
    public String getViewModelKey() {
        if (null != getArguments()) {
            return getArguments().getString("url");
        }
        return "OKBrowserFragmentNoNav";
    }

    /**
     * also stops the pull to refresh indicator if it is showing
     */
    @Override
    public void onLoadFinished () {
        super.onLoadFinished();
        if (getActivity() != null) {
            if (this.refreshLayout.isRefreshing()) {
                this.refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        if (null == ret) {
            return null;
        }
        // These replace the views the parent looked up by browser ids with this layout's own.
        // pageAddress is read again from the same "url" argument.
        webView =  (WebView) ret.findViewById(R.id.boringWebViewWV);
        bottomBar = (BottomBarLoader) ret.findViewById(R.id.bottomBarLoader);

        if (null != getArguments()) {
            pageAddress = getArguments().getString("url");
        }
        Log.i(BrowserFragment.TAG,"read argument "+pageAddress);
        refreshLayout = (SwipeRefreshLayout) ret.findViewById(R.id.pullToRefreshContainer);
        // The layout must contain the pull container, because onLoadFinished and onRefresh use
        // refreshLayout without a null check.
        this.refreshLayout.setOnRefreshListener(this);
        return ret;
    }

    @Override // OnRefreshListener
    public void onRefresh() {
        // With no network the spinner is stopped at once and nothing loads. When there is no
        // context, this check is skipped.
        if (null != getContext() && !KurogoApplication.isNetworkAvailable(getContext())) {
            Log.w(TAG,"no network, cancel onRefresh");
            this.refreshLayout.setRefreshing(false);
            return;
        }
        String targetUrlStr = webView.getUrl();
        // An empty, malformed or data: address in the web view falls back to the fragment's own
        // address.
        if (TextUtils.isEmpty(targetUrlStr) || !URLUtil.isValidUrl(targetUrlStr) ||
            URLUtil.isDataUrl(targetUrlStr)) {
            // fall back to the fragment's own address
            targetUrlStr = this.pageAddress;
        }
        // A non-null alias makes the task defer to ReloadTask's loading. If create returns null,
        // bindViewModel rebuilds the alias from pageAddress instead. In both cases the spinner
        // stops in onLoadFinished.
        bindViewModel(KgoUrlCreator.INSTANCE.create(targetUrlStr));
        Log.i(TAG,"onRefresh "+targetUrlStr);
    }

    @Override
    public String getPageType() {
        // This page type is passed to AuthWebViewClient in place of the parent's.
        return "internal_page";
    }
}
