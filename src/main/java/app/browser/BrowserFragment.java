/*
 * Shows a web page in a WebView with an optional bottom bar of back, forward, refresh and
 * open-externally buttons. bindViewModel turns an address into a LoadUrlTask. That task fetches
 * the page in the background, diverts downloads, calendar files and non-web redirects, and hands
 * the response parts back on the main thread to be displayed, opened outside the app or reported
 * as an error. The address arrives under the "url" argument: onCreateView reads it into
 * pageAddress, and onViewCreated configures the web view and the buttons. viewCreated is set when
 * the view is created and cleared on every resume, so only the first resume after view creation
 * skips hiding the loader.
 */
package app.browser;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import okhttp3.Response;

import java.net.HttpURLConnection;
import java.util.Locale;

import app.R;
import app.auth.HttpClient;
import app.error.ErrorHandler;
import app.page.PageOptions;
import app.navigation.PageNavigator;
import app.navigation.UrlRouter;
import h.a.site.Site;
import h.a.site.Theme;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.util.DownloadTask;
import app.util.IntentUtils;
import app.util.MimeUtils;
import app.webview.AuthWebViewClient;
import app.webview.ModuleChromeClient;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Subclasses change the layout, the view-model key and the page type by overriding getLayoutId,
 * getViewModelKey and getPageType.
 */
public class BrowserFragment extends BaseWebFragment {
    public static final String TAG = BrowserFragment.class.getSimpleName();
    public String pageAddress;
    /**
     * This stays null when the inflated layout has no bottom menu, and then updateNavButtons,
     * onResume and onViewCreated leave the buttons alone.
     */
    public View bottomMenu = null;
    public ImageButton backButton,
        forwardButton,
        refreshButton,
        externalButton;
    public PageOptions pageInfo;
    /**
     * The page options button: PageNavigator.showFragment enables it and tags it with
     * Boolean.TRUE only when the page's options allow it (X-Kurogo-Page-OptionsEnabled).
     */
    public ImageButton pageOptionsButton;

    /**
     * True from onViewCreated until the next onResume.
     */
    public boolean viewCreated = false;

    /**
     * updates the nav button state of the given browser fragment
     */
    public static void refreshButtons(final BrowserFragment browser) {
        browser.updateNavButtons();
    }

    /**
     * Loads the address given to the constructor. When executed with no parameters it defers to
     * ReloadTask's own loading; when given any parameter it fetches the page itself through
     * HttpClient and inspects the response.
     */
    public static class LoadUrlTask extends ReloadTask {

        public LoadUrlTask(BrowserFragment fragment, String oldReferer, String inAddress) {
            super(fragment, oldReferer, inAddress);
        }

        /**
         * This holds the status of the accepted response, and onPostExecute reads it to choose the
         * 401 path.
         */
        public int httpStatus;
        // results: [0] final address, [2] mime type
        @Override
        public String[] doInBackground(Object... params) {
            // If the reference is empty, the fragment is gone, so the task cancels itself and
            // returns nothing.
            BaseWebFragment fragment =
                this.fragmentRef.get();
            if (null == fragment) {
                cancel(true);
                return null;
            }
            FragmentActivity activity = fragment.getActivity();
            KgoUrl kurl = KgoUrlCreator.INSTANCE.create(url);
            // Addresses carrying a _kgourl_download parameter go to DownloadTask and never reach
            // the web view.
            if (null != kurl && kurl.hasParam("_kgourl_download")) {
                DownloadTask.downloadUrl(fragment.getContext(), url);
                cancel(true);
                return null; // no display parts
            } else if (0 == params.length) {
                return super.doInBackground(params);
            }
            Response response = HttpClient.fetchUrl(fragment.getContext(), url);
            // a 999 status that is not a redirect is accepted as well, and a 401 for the login prompt
            if ( (null == response) ||
                    ( ( (! response.isSuccessful()) && (response.code() != 999) && (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) ) ||
                        response.isRedirect() ) ) {
                // Any rejected response is closed and logged here. For example, a 404 is rejected,
                // while 200, 401 and 999 pass unless isRedirect is true; a 302 fails both tests.
                if (null != response) {
                    Log.w(ReloadTask.TAG,"unsuccessful LoadUrl task "+response.code());
                    response.close();
                    if (response.isRedirect()) {
                        // A redirect's Location header is offered to UrlRouter, and the task
                        // cancels only when the router places it. Otherwise the redirect is logged
                        // and treated as a failure.
                        String location = response.header("Location");
                        // redirects to other schemes such as mailto are routed
                        final KgoUrlAlias kgoUrlAlias = KgoUrlCreator.INSTANCE.create(location);
                        if (null != kgoUrlAlias) {
                            if (null != kgoUrlAlias.getTargetUrl() &&
                                activity instanceof ModuleActivity) {
                                boolean placed = UrlRouter.routeUrl((ModuleActivity)activity,
                                    kgoUrlAlias);
                                if (placed) {
                                    cancel(true);
                                    return null;
                                }
                            }
                        }
                        Log.i(TAG, "Cannot follow Location redirect URL: "+location);
                    }
                } else {
                    Log.w(ReloadTask.TAG,"unsuccessful LoadUrl task null response");
                }
                // When the task has not been cancelled, a null result makes onPostExecute call
                // ErrorHandler.
                return null;
            }
            httpStatus = response.code();
            Log.i(BrowserFragment.TAG,"response ok? "+httpStatus);
            // The checks below read [0] as the final address and [2] as the mime type of the parts
            // returned here.
            String [] results = PageNavigator.readResponseParts(response);
            response.close();
            // calendar downloads

            if ( (null != results) &&
                ( (results[2].equals("text/calendar")) ||
                (results[0].endsWith(".ics")) ) ) {
                // A text/calendar type, or an address ending in .ics, is handed to the calendar
                // handler instead of being displayed.
                DownloadTask.handleCalendarUrl(fragment.getContext(), results[0]);
                cancel(true);
                return null; // no display parts
            }
            return results;
        }

        /**
         * This runs on the main thread. It clears the loading flag first, so the flag is reset
         * even when no activity is left to update.
         */
        @Override public void onPostExecute(String [] results) {
            BaseWebFragment fragment = this.fragmentRef.get();
            ModuleActivity activity = null;
            if (fragment != null) {
                fragment.loading = false;
                activity = (ModuleActivity) fragment.getActivity();
            }
            // A cancelled task has already handed its address to a download, the calendar handler
            // or the router, so nothing is shown.
            if (null == activity || activity.isFinishing() || this.isCancelled()) {
                Log.w(TAG, "LoadUrl task has no context");
                return;
            }
            if (null != results) {
                // On a 401 the page is loaded straight into the web view, where the auth prompt is
                // raised. The address from the response is preferred, with the task's url as the
                // fallback. The early return skips the button refresh and the loader hide below.
                if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                    if (results.length > 0 && !TextUtils.isEmpty(results[0])) {
                        // use redirect url this time
                        fragment.webView.loadUrl(results[0]);
                    } else {
                        fragment.webView.loadUrl(url);

                    }
                    Log.i(TAG, "browser 401 auth prompt "+url);
                    return;
                } else {
                    // A non-empty mime type outside MimeUtils.TEXT_MIME_TYPES leaves the page
                    // view: a PDF is downloaded through DownloadTask, and any other type opens in
                    // a chooser. Text types, or a missing type, are drawn by
                    // PageNavigator.loadFragmentData.
                    if (results.length > 2 &&
                        !TextUtils.isEmpty(results[2]) &&
                        ! MimeUtils.TEXT_MIME_TYPES.contains(results[2])) {
                        if ( "application/pdf".equals(results[2])) {
                            new DownloadTask(results[0], activity).execute();

                        } else if (null != fragment.getContext()) {
                            IntentUtils.openWithChooser(
                                    fragment.getContext(), Uri.parse(results[0]));
                        }
                    } else {
                        PageNavigator.loadFragmentData(fragment, results);
                    }
                }
            } else {
                ErrorHandler.handle(activity);
            }
            // Both displayed and error results reach this point, so the buttons and the loader
            // settle after every non-401 load that gets this far.
            refreshButtons((BrowserFragment)fragment);
            activity.hideBottomLoader();
        }
    }

    /**
     * creates a browser fragment for the given address
     *
     * @param inAddress address to show
     */
    public static BrowserFragment newInstance(String inAddress) {

        // Only the address goes into the arguments, under "url", and onCreateView and
        // getViewModelKey read it back from there.
        BrowserFragment frag = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", inAddress);
        frag.setArguments(args);
        Log.i(TAG,"set argument "+inAddress);
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity fragmentActivity = getActivity();
        // The first resume after onViewCreated keeps the loader that was just shown for the
        // initial load. Later resumes hide it.
        if (!viewCreated) {
            Log.w(TAG, "resume hide bottom loader");
            if (fragmentActivity instanceof ModuleActivity) {
                ((ModuleActivity) fragmentActivity).hideBottomLoader();
            }
        }
        if (null != bottomMenu) {
            Theme theme = Site.getSiteTheme();
            if (null != theme) {
                bottomMenu.setBackgroundColor(theme.backgroundColor);
                // A theme counts as dark when its name contains dark in any letter case; for
                // example, "Night Dark" gets the dark button background.
                boolean darkTheme = !TextUtils.isEmpty(theme.themeName) && theme.themeName.toLowerCase(
                        Locale.ENGLISH).contains("dark");
                setButtonTheme(backButton, theme.buttonColor, darkTheme);
                setButtonTheme(forwardButton, theme.buttonColor, darkTheme);
                setButtonTheme(refreshButton, theme.buttonColor, darkTheme);
                setButtonTheme(externalButton, theme.buttonColor, darkTheme);
            }
            if (!viewCreated) {
                Log.w(TAG, "resume hide bottom loader");
                if (fragmentActivity instanceof ModuleActivity) {
                    ((ModuleActivity) fragmentActivity).hideBottomLoader();
                }
            }
            if (null == theme) {
                Log.w(TAG, "no theme for browser buttons");
            }
            updateNavButtons();
        }
        // Clearing the flag after each resume makes later resumes take the loader-hiding path.
        viewCreated = false;
    }

    /**
     * @return id of the layout for the viewer fragment
     */
    @Override
    public int getLayoutId() {
        return R.layout.fragment_browser;
    }

    @Override
    public String getViewModelKey() {
        // The address argument serves as the key. The fixed string is used only when no arguments
        // were set.
        if (null != getArguments()) {
            return getArguments().getString("url");
        }
        return "OKBrowserFragment";
    }

    /**
     * hides the loading indicators and updates the nav buttons
     */
    public void onLoadFinished() {
        // The bottom loader bar is hidden only while the network is connected, so a visible bar is
        // kept when the device is offline.
        if (getActivity() != null) {
            if (KurogoApplication.instance.getNetworkMonitor().isConnected() &&
                    View.VISIBLE == this.bottomBar.getVisibility()) {
                bottomBar.setVisibility(View.GONE);
            }
            updateNavButtons();
            final FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof ModuleActivity) {
                ((ModuleActivity)fragmentActivity).hideBottomLoader();
            }
        }
    }

    /**
     * enables the nav buttons according to the web view's history
     */
    public final void updateNavButtons() {
        if (null == bottomMenu) {
            return; // not initialized yet
        }
        // Back and forward follow the web view's history, and refresh is enabled only while the
        // web view has a current address.
        backButton.setEnabled(webView.canGoBack());
        setButtonAlpha(backButton);

        forwardButton.setEnabled(webView.canGoForward());
        setButtonAlpha(forwardButton);
        if (null != webView) {
            if (null == webView.getUrl()) {
                refreshButton.setEnabled(false);
            } else {
                refreshButton.setEnabled(true);
            }
        } else {
            refreshButton.setEnabled(true);
        }
        setButtonAlpha(refreshButton);
    }

    public final View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button is disabled while its action runs. Back without history, forward without
            // history and an external action with no address leave it disabled; the other paths
            // re-enable it.
            v.setEnabled(false);
            int urlAction = v.getId();
            if (R.id.urla_action_back == urlAction) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    // pageAddress follows the web view, so the external action and a bindViewModel
                    // call with a null alias use the page now shown.
                    pageAddress = webView.getUrl();
                    updateNavButtons();
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "back should already be disabled");
                }
            } else if (R.id.urla_action_forward == urlAction) {
                if (webView.canGoForward()) {
                    webView.goForward();

                    pageAddress = webView.getUrl();
                    updateNavButtons();

                    v.setEnabled(true);
                }
            } else if (R.id.urla_action_refresh == urlAction) {
                if (null == webView.getUrl()) {
                    Log.w(TAG, "null mPageAddress in refresh");
                } else {
                    // A refresh clears the web view cache and reloads through bindViewModel with a
                    // non-null alias, so the task loads through ReloadTask's own path.
                    webView.clearCache(true);
                    bindViewModel(KgoUrlCreator.INSTANCE.create(webView.getUrl()));
                }
                v.setEnabled(true);
            } else if (R.id.urla_action_external == urlAction) {
                if (null != webView.getUrl()) {
                    pageAddress = webView.getUrl();
                }
                if (null == pageAddress) {
                    Log.w(TAG, "mPageAddress activity external action has empty URL");
                } else {

                    // open the page outside the app
                    Uri uri = Uri.parse(pageAddress);
                    // ACTION_VIEW with the page address hands the page to another app, such as a
                    // browser.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(uri);
                    startActivity(viewIntent);

                    v.setEnabled(true);
                }

            }
        }
    };

    /**
     * onViewCreated passes this value to AuthWebViewClient, and the no-nav subclass returns a
     * different one.
     */
    public String getPageType() {
        return "internal";
    }

    /**
     * bind this view model to the url, on null will use mPageAddress
     * @param url may be null
     */
    @Override
    public void bindViewModel(KgoUrlAlias url) {
        boolean urlArgWasNull;
        // A null alias is rebuilt from pageAddress, and the task is then started with one
        // parameter so that it fetches through HttpClient. A given alias starts the task with no
        // parameters, which defers to ReloadTask.
        if (null == url) {
            url = KgoUrlCreator.INSTANCE.create(pageAddress);
            urlArgWasNull = true;
        } else {
            urlArgWasNull = false;
        }
        if (null != url) {
            String targetUrl = url.getTargetUrl();
            Log.i(TAG, "Browser Fragment mPageAddress: "+targetUrl);
            Uri uri = Uri.parse(targetUrl);
            String scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme)) {
                // Non-web schemes such as mailto go to UrlRouter first. If the router cannot place
                // one and the web view has no page, a toast is shown and the activity goes back;
                // otherwise the current page is reloaded in its place.
                if (!scheme.equals("http") && !scheme.equals("https")) {
                    // other schemes are routed elsewhere if possible
                    ModuleActivity activity = (ModuleActivity) getActivity();
                    if (UrlRouter.routeUrl(activity, url)) {
                        return;
                    }
                    if (null == webView || null == webView.getUrl()) {
                        Toast.makeText(activity, getString(R.string.generic_error_description), Toast.LENGTH_SHORT).show();
                        if (null != activity) {
                            activity.onBackPressed();
                        }
                        return;
                    }
                    targetUrl = webView.getUrl();
                } else {
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity instanceof ModuleActivity) {
                        ((ModuleActivity) fragmentActivity).hideBottomLoader();
                    }
                    // For http and https addresses, the page now in the web view becomes the
                    // referer passed to the new task.
                    if (null != webView && null != webView.getUrl()) {
                        KgoUrl referUrl = KgoUrlCreator.INSTANCE.create(webView.getUrl());
                        if (null != referUrl) {
                            setReferer(referUrl.getTargetUrl());
                        }
                    }
                }
            }
            if (!urlArgWasNull) {
                new LoadUrlTask(this, referer, targetUrl).execute();
            } else {
                new LoadUrlTask(this, referer, targetUrl).execute(Boolean.valueOf(true));
            }
        }
    }

    /**
     * Enabled buttons are fully opaque at 255. Disabled ones drop to 102, which is 40 percent of
     * 255.
     */
    public final void setButtonAlpha(ImageButton button) {
        if (button.isEnabled()) {
            button.getDrawable().setAlpha(255);
        } else {
            button.getDrawable().setAlpha(102);
        }
        button.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        if (null == ret) {
            return null;
        }
        // These lookups use the browser layout's ids; the no-nav subclass replaces webView and
        // bottomBar with its own views after this returns.
        webView = (WebView) ret.findViewById(R.id.urla_WebView);
        this.bottomBar = (BottomBarLoader) ret.findViewById(R.id.urla_bottomBarLoader);
        this.bottomMenu = ret.findViewById(R.id.urla_bottomMenu);
        // Both browser layouts hold it, so the no-nav variant finds it here too.
        pageOptionsButton = (ImageButton) ret.findViewById(R.id.urla_action_options);
        if (null != getArguments()) {
            pageAddress = getArguments().getString("url");
        }
        Log.i(TAG,"read argument "+pageAddress);
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an address there is nothing to load, so the home page is loaded instead, after
        // state loss is allowed in PageNavigator.
        if (TextUtils.isEmpty(pageAddress)) {
            Log.e(TAG,"Fragment error, browser type with no url, returning home");
            PageNavigator.allowStateLoss = true;
            PageNavigator.loadHomePage((ModuleActivity)getActivity());
            return;
        }
        FragmentActivity activity = getActivity();
        // The loader shown here is hidden by onLoadFinished or by LoadUrlTask.onPostExecute once
        // the page arrives, and the following resume leaves it alone.
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity)activity).showBottomLoader();
        }

        if (null != getContext()) {
            ModuleChromeClient.configureWebView(getContext(),
                    webView);
        }
        // The web view client receives this fragment and the page type, so a subclass's
        // getPageType reaches it.
        webView.setWebViewClient(new AuthWebViewClient(this, getPageType()));

        if (null != bottomMenu) {
            backButton = (ImageButton) view.findViewById(R.id.urla_action_back);
            // Back, forward and refresh start disabled until updateNavButtons enables them after a
            // load. The external button is left as the layout sets it.
            backButton.setEnabled(false);
            forwardButton = (ImageButton) view.findViewById(R.id.urla_action_forward);
            forwardButton.setEnabled(false);
            refreshButton = (ImageButton) view.findViewById(R.id.urla_action_refresh);

            refreshButton.setEnabled(false);
            externalButton = (ImageButton) view.findViewById(R.id.urla_action_external);

            // All four buttons share navigationClickListener, which tells them apart by view id.
            refreshButton.setOnClickListener(navigationClickListener);

            backButton.setOnClickListener(navigationClickListener);

            forwardButton.setOnClickListener(navigationClickListener);
            externalButton.setOnClickListener(navigationClickListener);
        }
        viewCreated = true;
        if (getActivity() != null) {
            ActionBar actionBar = ((ModuleActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * MULTIPLY multiplies each colour channel of the icon by the theme's button colour, so a white
     * icon takes that colour exactly and black stays black.
     */
    public void setButtonTheme(ImageButton icon, int color, boolean darkTheme) {
        if (darkTheme) {
            icon.setBackgroundResource(R.drawable.bg_browser_btn_dk);
        } else {
            icon.setBackgroundResource(R.drawable.bg_browser_btn);
        }
        icon.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }
}
