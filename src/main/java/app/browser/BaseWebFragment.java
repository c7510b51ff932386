/*
 * Base for fragments that host a WebView. It binds a per-key ScrollPosition view model into a
 * data-bound layout, attaches a VideoChromeClient, applies the site theme's background, sets up an
 * optional offline bottom bar, and passes lifecycle changes on to the web view. Subclasses supply
 * the layout id and the view model key, and must set webView before this onViewCreated runs,
 * because it calls setWebChromeClient on it directly. Pausing and resuming also pause and resume
 * the WebView timers and send pagehide or pageshow events to the page.
 */
package app.browser;

import android.animation.ObjectAnimator;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.R;
import app.kgo.url.KgoUrlAlias;
import app.network.NetworkMonitor;
import h.a.site.Site;
import h.a.site.Theme;
import app.webview.JsBridge;
import app.webview.VideoChromeClient;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

public abstract class BaseWebFragment extends Fragment {
    public static final String TAG = BaseWebFragment.class.getSimpleName();
    /**
     * While true, needsReload reports that no reload is needed.
     */
    public boolean loading = false;
    /**
     * Short animation duration in milliseconds, read from the platform config in onViewCreated and
     * used for the refresh-button spin.
     */
    public int animTime;

    public NetworkMonitor network;
    public BottomBarLoader bottomBar;
    public String referer = null;

    public abstract int getLayoutId();

    /**
     * Key for the ScrollPosition view model in the activity's ViewModelStore. Fragments that
     * return the same key share one instance, and that instance outlives this fragment's view.
     */
    public abstract String getViewModelKey();

    @Override
    public void onPause() {
        super.onPause();
        if(webView != null) {
            webView.onPause();
            // pauseTimers acts on every WebView in the process, not only this one, so it has to be
            // matched by resumeTimers in onResume.
            webView.pauseTimers();
            // The event only reaches the page if the fragment still counts as visible, because
            // runPageEvent checks isVisible.
            runPageEvent("pagehide");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(webView != null) {
            webView.onResume();
            webView.resumeTimers();

            // Hidden fragments are resumed without receiving pageshow.
            if (isVisible()) {
                runPageEvent("pageshow");

                // Only WebViewFragment instances get the JsBridge intercept script injected again,
                // and this happens on every visible resume.
                if (this instanceof WebViewFragment)
                    webView.evaluateJavascript(JsBridge.getInterceptHeader(), null);
            }
        }
    }

    /**
     * Builds and runs a script that creates a non-bubbling, non-cancelable Event with the given
     * name and dispatches it on window. For example, "pageshow" yields initEvent('pageshow',
     * false, false). The name is spliced into a single-quoted JS literal as it is.
     */
    public void runPageEvent(String event) {
        if(isVisible() && webView != null)
            webView.evaluateJavascript("" +
                "var evt = document.createEvent('Event');\n" +
                "evt.initEvent('" + event + "', false, false);\n" +
                "window.dispatchEvent(evt);",
               null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        // Without an activity or a container, no view is created.
        if (activity == null || inflater == null || container == null) {
            return null;
        }
        
        Application application = activity.getApplication();
        if (application == null) {
            throw new IllegalStateException("Your activity/fragment is not yet attached to "
                    + "Application. You can't request ViewModel before onCreate call.");
        }

        // instantiate viewmodel
        ViewModelProvider.Factory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
        ViewModelStore store = activity.getViewModelStore();
        String viewModelKey = getViewModelKey();

        // get(key, class) returns the instance already stored under the key, or creates one with
        // the AndroidViewModel factory.
        ScrollPosition scrollPosition = new ViewModelProvider(store, factory).get(viewModelKey, ScrollPosition.class);
        View root;

        // inflate layout and assign dependencies
        int layoutId = getLayoutId();
        // The inflater is taken from the container's context rather than the one passed in, so the
        // container's theme applies to the layout.
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());

        // attachToParent is false because the fragment manager adds the returned root itself.
        ViewDataBinding binding = DataBindingUtil.inflate(layoutInflater, layoutId, container, false);
        {
            // executePendingBindings applies the variable right away, so the bound values are in
            // place before the root is returned.
            binding.setVariable(5, scrollPosition);
            binding.executePendingBindings();

            // return root of layout
            root = binding.getRoot();
        }

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle s) {
        super.onCreate(s);
        // The retained instance, together with its webView field, survives activity recreation. On
        // recreation onDestroy is skipped and only onDestroyView runs.
        setRetainInstance(true);
        network = KurogoApplication.instance.getNetworkMonitor();
    }

    public VideoChromeClient chromeClient;
    public WebView webView;
    public SwipeRefreshLayout refreshLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if(view == null)
            return;

        // The host activity must be a ModuleActivity, otherwise this cast throws.
        chromeClient = new VideoChromeClient((ModuleActivity) getActivity());
        webView.setWebChromeClient(chromeClient);

        animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        Theme currentTheme = Site.getSiteTheme();
        // Without a site theme, the web view keeps its default background.
        if(currentTheme != null)
            webView.setBackgroundColor(currentTheme.backgroundColor);

        if(getActivity() != null)
            ((ModuleActivity) getActivity()).getToolbar().setTag(R.string.refresh, null);

        // bottomBar is optional. When it is present, it is registered with the application, starts
        // hidden, and is set to offline mode.
        if(bottomBar != null) {
            KurogoApplication.instance.registerBottomBarLoader(bottomBar);

            bottomBar.setVisibility(View.GONE);
            bottomBar.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
            bottomBar.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    // When connected, the page is reloaded. When offline, the button only spins
                    // one full 360° turn over animTime milliseconds and nothing loads.
                    if(network.isConnected()) {
                        webView.reload();
                    } else {
                        int resId = R.id.bottomBarRefreshButton;

                        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar.findViewById(resId), "rotation", 0, 360);
                        animator.setDuration(animTime);

                        animator.start();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(webView != null) {
            // Loading only stops here. Destroying the web view waits for onDestroy, so a retained
            // fragment keeps its web view across view recreation.
            webView.stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(webView != null) {
            webView.destroy();
        }
    }

    public abstract void bindViewModel(KgoUrlAlias alias);

    public void setReferer(String referer) {
        new StringBuilder("Set referer to: ").append(referer).toString();
        this.referer = referer;
    }

    /**
     * Whether the page should be loaded again now that the network is back: there is a web view
     * to load it into and no load is already running (loading is set while one runs).
     */
    public boolean needsReload() {
        return webView != null && !loading;
    }

    /**
     * Returns a boxed true for a WebView or any subclass, and false for null or any other view.
     */
    public static Boolean isWebView(View v) {
        return v instanceof WebView;
    }
}
