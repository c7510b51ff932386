package welbemex.kurogo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewGroupKt;
import kotlin.sequences.SequencesKt;

import app.R;

import h.a.site.Site;
import h.a.site.Theme;

import app.navigation.PageNavigator;
import app.navigation.UrlRouter;
import app.core.navigation.model.Menu;
import app.page.PageOptions;

import app.browser.BaseWebFragment;
import app.browser.LoginFragment;
import app.browser.SplashFragment;
import app.browser.WebViewFragment;

import app.auth.HelloRequest;
import app.auth.HttpClient;
import app.auth.LoginHandler;
import app.auth.OutboundLinkRequest;
import app.auth.PageRequestInterceptor;

import app.handler.ActivityResultHandler;

import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;

import app.valrolin.NetworkAwareActivity;
import app.valrolin.PageLoadRunnable;
import app.valrolin.ToolbarHost;

import app.settings.KurogoSettings;
import app.settings.PluginManager;

import app.util.LoginUtils;
import app.util.WebUtils;

import app.webview.ModuleChromeClient;
import app.view.filter.ViewFilter;

import app.error.ErrorHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

public class ModuleActivity extends ToolbarHost implements LoginHandler.LoginCallback {
  public static final String TAG = ModuleActivity.class.getSimpleName();
  
  public SparseArray<ActivityResultHandler> pendingHandlers;
  public boolean newIntentPending = false;
  /**
   * Dialogs are kept so onPause can dismiss them all; the list is cleared each time.
   */
  public final ArrayList<AlertDialog> dialogs = new ArrayList<AlertDialog>();
  public Bundle savedState;
  public Snackbar snackbar;

  public static Intent createIntent(Context context, String url) {
    Intent intent = new Intent(context, ModuleActivity.class);
    intent.putExtra("url", url);
    return intent;
  }
  
  public static Intent createIntent(Context context, KgoUrlAlias kgoUrl) {
    Intent intent = new Intent(context, ModuleActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if (kgoUrl != null) {
      // A null target URL becomes an empty "url" extra, which onCreate treats like a missing one.
      intent.putExtra("url", kgoUrl.getTargetUrl()==null ? "" : kgoUrl.getTargetUrl());
    }
    return intent;
  }

  public final Runnable invalidateMenuTask = new Runnable() {
    @Override
    public void run() {
      supportInvalidateOptionsMenu();
    }
  };

  public final BroadcastReceiver contentUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      if (intent.getExtras() != null) {
        final PageOptions pageOptions = (PageOptions) intent.getExtras().get("PageOptions");
        final String[] pageContent = (String[]) intent.getExtras().get("PageContent");

        // An update arriving means loading has finished, so the bottom loader is hidden before
        // offering the reload.
        updateBottomLoader(false);

        snackbar.setDuration(5000);
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.updateScreenColor));
        if (pageContent != null) {
          String fragmentTag = (pageContent[0]);
          String logPageUrl = "Content update receiver called for fragment with tag: " + fragmentTag;
        }
        snackbar.setAction(R.string.reload, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // If the page content was empty for some reason, do nothing.
            if (pageContent == null) {
              return;
            }

            String pageUrl = pageContent[0];

            if (pageUrl == null) {
              return;
            }

            // Parse the URL of the updated page
            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(pageUrl);
            if (kgoUrl != null) {
              String baseUrl = kgoUrl.getTargetUrl();
              // Get the currently loaded URL.
              String currentUrl = getContentFragment().getTag();

              // If the refresh URL matches the currently loaded URL, refresh the page content.
              if (currentUrl != null && currentUrl.equals(baseUrl)) {
                PageRequestInterceptor.updatePage(ModuleActivity.this, pageContent, pageOptions);
              }
            }
          }
        });

        snackbar.show();
      }
    }
  };

  public void updateBottomLoader(boolean show) {
    BaseWebFragment fragment = getContentFragment();
    if (fragment != null && fragment.isAdded()) {
      if (show) {
        showBottomLoader();
      } else {
        hideBottomLoader();
      }
    }
  }

  /**
   * checks the url vs. local cached resource, so if network is down, kurogo app can fail fast.
   *
   * @param url target url what drawer item corresponds
   * @return true if the item is not cached and an error was shown
   */
  public boolean checkMenuItemCache(final String url) {
    final KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(url);
    // A URL that does not parse is treated as usable and falls through to the connectivity
    // broadcast.
    if (kgoUrl != null && !HttpClient.isCached(kgoUrl.getTargetUrl())) {
      Log.w(TAG, "Menu item not in cache, error toast");
      Toast.makeText(ModuleActivity.this, R.string.error_connection_not_established_detail, Toast.LENGTH_SHORT).show();
      return true;
    }

    // network event activity, lets others know our status
    if (KurogoApplication.instance.getCurrentActivity() instanceof NetworkAwareActivity) {
      // force the NetworkAwareActivity to check the connectivity immediately
      LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity()).
          sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }
    return false;
  }

  public void dismissDialogs() {
    for (AlertDialog dialog : dialogs) {
      if (dialog != null) {
        dialog.dismiss();
      }
    }
    dialogs.clear();
  }

  public BaseWebFragment getContentFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();

    // First try to find the fragment by the container.
    // The content frame is checked first; a splash there means no content fragment, and the
    // fragment list is searched only when the frame holds nothing added or being removed.
    Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

    if (fragment instanceof SplashFragment) {
      return null;
    }

    // Fragments being removed still count so back handling during a transition finds the outgoing
    // page.
    if ((fragment != null) && (fragment.isRemoving() || fragment.isAdded())) {
      return (BaseWebFragment) fragment;
    }

    // If the fragment isn't found by container, loop through all the fragments and find the first
    // BaseWebFragment that is added or being removed.
    for (Fragment frag : fragmentManager.getFragments()) {
      if (frag instanceof BaseWebFragment) {
        if (frag.isRemoving() || frag.isAdded()) {
          return (BaseWebFragment) frag;
        }
      }
    }

    return null;
  }

  /**
   * Removes the custom HTML view container layout from the activity as well as
   * any views that were added.
   */
  public boolean hideCustomView() {
    FrameLayout customViewContainer = findViewById(R.id.customViewContainer);

    // Returns false when no custom view is shown, so callers know nothing was closed.
    if (customViewContainer == null || (customViewContainer.getVisibility() == View.GONE)) {
      return false;
    }

    customViewContainer.removeAllViews();
    customViewContainer.setVisibility(View.GONE);

    View contentFrame = findViewById(R.id.content_frame);
    contentFrame.setVisibility(View.VISIBLE);

    refreshCurrentFragment();

    return true;
  }

  public void refreshCurrentFragment() {
    // The page is read on the UI thread, in turn with the page changes: Site calls this from the
    // network threads, which could read the splash and hide the toolbar after the page came.
    runOnUiThread(() -> updateToolbarForFragment(getContentFragment()));
  }

  public void resetActivity() {
    UrlRouter.showSplash(this, true);

    findViewById(R.id.anchor).setTag(null);
    drawerLayout.setTag(R.id.drawer_layout, null);
    // The first header is kept; only an added second header and any footer are removed before
    // menus are rebuilt.
    if (listView.getFooterViewsCount() > 0) {
      listView.removeFooterView(footerView);
      footerView = null;
    }
    if (listView.getHeaderViewsCount() > 1) {
      listView.removeHeaderView(headerView);
      headerView = null;
    }

    new NavigationMenuTask().execute();
    new UserMenuTask().execute();
    Site.addListener(ModuleActivity.this);
    Theme.init(this);
    if (Site.getSiteTheme() != null) {
      applyTheme(Site.getSiteTheme());
    }
    setupNavigation();
    onConfigurationChanged(getResources().getConfiguration());
    loader.reset();
  }

  public void startNavigationLoad() {
    if (isFinishing()) {
      return;
    }

    LoginHandler loginHandler = new LoginHandler(this, savedState, KurogoSettings.getGlobalPrefs());
    loginHandler.sendLoginReturn();
  }

  /**
   * Shows the custom HTML view container layout and hides the main content.
   *
   * @return the custom view container
   */
  public FrameLayout showCustomView() {
    FrameLayout customViewContainer = findViewById(R.id.customViewContainer);
    customViewContainer.setVisibility(View.VISIBLE);

    // Hide the main content
    View contentFrame = findViewById(R.id.content_frame);
    contentFrame.setVisibility(View.GONE);

    return customViewContainer;
  }

  /**
   * Handles clicks on the items of the side navigation drawer.
   */
  @Override
  public void menuClick(View view) {
    final KgoUrlAlias kgoUrl = getMenuTagKgoUrl(view);

    // The cache check only runs offline; an uncached item shows a toast and stops the click.
    if (!KurogoApplication.isNetworkAvailable(this)) {
      if (checkMenuItemCache(kgoUrl.getTargetUrl())) {
        return;
      }
    }

    final BaseWebFragment currentFragment = getContentFragment();

    if (!UrlRouter.routeUrl(this, kgoUrl)) {
      // Tapping home keeps a WebViewFragment that was opened at the site home and otherwise reloads
      // home; a home URL handled by a plugin is navigated like any other item.
      if (Site.isCurrentSite(kgoUrl.getTargetUrl()) && PluginManager.findPluginForRequest(kgoUrl)==null) {
        // home has been touched
        if (!(currentFragment instanceof WebViewFragment) || !((WebViewFragment) currentFragment).isOpenedAtSiteHome()) {
          UrlRouter.goHome(this);
        }
      } else if (currentFragment!=null) {
        PageNavigator.loadPageAfterHome(this, kgoUrl);
      } else {
        UrlRouter.navigateTo(this, kgoUrl, !"external".equals(kgoUrl.getType()));
      }
    }
    // report external navigation menu links to analytics
    if (KurogoSettings.supportsExternalLinkAnalytics == null) {
      String supportsExternalLinkAnalyticsString = KurogoSettings.loadAppString("SupportsExternalLinkAnalytics", null);
      if (supportsExternalLinkAnalyticsString != null && Boolean.valueOf(supportsExternalLinkAnalyticsString)) {
        String logSupportsExternalLinkAnalyticsString = "mSupportsExternalLinkAnalytics is null, using saved preference: " + supportsExternalLinkAnalyticsString;
        KurogoSettings.supportsExternalLinkAnalytics = supportsExternalLinkAnalyticsString;
      }
    }
    if (Boolean.valueOf(KurogoSettings.supportsExternalLinkAnalytics)) {
      Fragment fragment = getContentFragment();

      // Analytics needs a content fragment and a parsed module and command for the current page;
      // if any is missing nothing is sent.
      if (kgoUrl.isExternal() || "external".equals(kgoUrl.getType())) {
        OutboundLinkRequest outboundLinkRequest = new OutboundLinkRequest();

        String fragmentTag = fragment != null ? fragment.getTag() : null;
        String logFragmentTag = "Fragment tag: " + fragmentTag;

        if (fragmentTag != null) {
          KgoUrl fragmentKgoUrl = KgoUrlCreator.INSTANCE.create(fragmentTag);
          if (fragmentKgoUrl != null && !"external".equals(fragmentKgoUrl.getType())) {
            String logFragmentKgoUrl = "Fragment KgoUrl External URL: " + fragmentKgoUrl.getTargetUrl();
            PageOptions pageOptions = PageOptions.fromUrl(fragmentKgoUrl.getTargetUrl());
            if (pageOptions != null) {
              if (pageOptions.module != null) {
                if (pageOptions.command != null) {
                  String logPageModule = "Page Module: " + pageOptions.module;
                  outboundLinkRequest.addParams("module", Collections.singletonList(pageOptions.module));
                  String logPageCommand = "Page Command: " + pageOptions.command;
                  outboundLinkRequest.addParams("command", Collections.singletonList(pageOptions.command));
                  outboundLinkRequest.addParams("url", Collections.singletonList(kgoUrl.getTargetUrl()));
                  TextView titleView = view.findViewById(R.id.navmenuItemTitle);
                  TextView subTitleView = view.findViewById(R.id.navmenuItemSubtitle);
                  String text = null;
                  if (titleView != null && !titleView.getText().toString().isEmpty()) {
                    text = titleView.getText().toString();
                  }
                  if (subTitleView != null && !subTitleView.getText().toString().isEmpty()) {
                    // Title and subtitle are joined with one space, for example "Library" and
                    // "Hours" give "Library Hours"; either alone is used as is.
                    text = text == null ? subTitleView.getText().toString() : text + " " + subTitleView.getText().toString();
                  }
                  if (text != null && !text.isEmpty()) {
                    outboundLinkRequest.addParams("text", Collections.singletonList(text));
                  }
                  outboundLinkRequest.addParams("area", Collections.singletonList("navmenu"));
                  outboundLinkRequest.execute();
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void navigationMenuUpdate(Menu navigationMenu) {
    if (navigationMenu != null) {
      super.navigationMenuUpdate(navigationMenu);
      runOnUiThread(invalidateMenuTask);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    String logActivityResult = "activity request " + requestCode + " result is: " + resultCode;
    // Login results are handled fully here and never reach the pending handlers.
    if (requestCode == TabLoginActivity.REQUEST_CODE) {
      UrlRouter.loginPending = false;
      if (resultCode == RESULT_CANCELED) {
        if (data!=null && data.getExtras()!=null && data.getExtras().containsKey(LoginActivity.EXTRA_RETURN_URL)) {
          // target url will be returned to front browser
          handleLoginReturn(data.getExtras().getString(LoginActivity.EXTRA_RETURN_URL));
          String logLoginCancel = "tab to login cancel result " + data.getExtras().getString(LoginActivity.EXTRA_RETURN_URL);
        } else {
          // With a login loader shown or an empty back stack, a cancelled login reloads the
          // auth-failed page if it parses; otherwise it goes home.
          if (toolbar.getTag(R.id.loginLoader)!=null || getSupportFragmentManager().getBackStackEntryCount()==0) {
            boolean reloadDone = false;
            if (Site.authFailedUrl!=null) {
              final KgoUrlAlias back = KgoUrlCreator.INSTANCE.create(Site.authFailedUrl);
              if (back!=null) {
                reloadDone = true;
                PageNavigator.loadPage(this, back);
                getToolbar().setTag(R.id.loginLoader, null);
                UrlRouter.loginPending = false;
              }
            }
            if (reloadDone) {
              return;
            }
          }
          UrlRouter.goHome(ModuleActivity.this);
        }
      }
      return;
    }
    // Result code 111 asks to open a URL; any handler registered for this request code is dropped
    // without being called.
    if (resultCode==111) {
      final String targetUrl = data.getStringExtra("url");
      if (!TextUtils.isEmpty(targetUrl)) {
        String logActivityResultTargetUrl = "open menu item activity result "+targetUrl;
        final KgoUrlAlias back = KgoUrlCreator.INSTANCE.create(targetUrl);
        if (back != null) {
          UrlRouter.navigateTo(this, back, !"external".equals(back.getType()));
        }
        // the pending handler is not called for this result
        if (hasPendingHandler(requestCode)) {
          pendingHandlers.remove(requestCode);
        }
        return;
      }
    }
    // Request 45 with no content fragment left has nothing to return to, so home is shown.
    if (requestCode == 45 && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && getContentFragment() == null) {
      UrlRouter.goHome(this);
      return;
    }
    // Request 21 reports whether access was granted for the page stored by loadPage; 512 carries a
    // file chooser or capture result for the web chrome client.
    if (requestCode == 21) {
      reloadCurrentPage(resultCode==RESULT_OK);
    } else if (requestCode == 512) {
      ModuleChromeClient.handleCaptureResult(resultCode, data);
    } else if (hasPendingHandler(requestCode)) {
      pendingHandlers.get(requestCode).handleResult(resultCode, data);
      String logBridgeRequestCode = "web bridge request code: " + requestCode;
      pendingHandlers.remove(requestCode);
    }
  }

  @Override
  public void onBackPressed() {
    // Order matters: an open drawer, then toolbar navigation, then a fullscreen custom view each
    // take the back press before any page history is touched.
    if (drawerLayout.isDrawerOpen(drawerView)) {
      drawerLayout.closeDrawer(drawerView);
      return;
    }

    if (isNavigationBackPressed()) {
      super.onBackPressed();
      return;
    }

    // If the WebView is currently in fullscreen, exit fullscreen mode
    FrameLayout customViewContainer = findViewById(R.id.customViewContainer);
    if (customViewContainer != null && (customViewContainer.getVisibility() == View.VISIBLE)) {
      hideCustomView();
      return;
    }

    // currently loaded WebView back go backward
    final BaseWebFragment fragment = getContentFragment();
    if (fragment != null) {
      // If the page is loading, do nothing to prevent potential back/forward history conflict
      if (isLoadingNow()) {
        return;
      }

      if (snackbar.isShown()) {
        snackbar.dismiss();
      }

      // If JavaScript popup windows are open, close the most recent one and do not navigate backward
      WebView webView = fragment.webView;
      boolean handled = false;
      if (webView != null) {
        // Collects the child views of the WebView that are themselves WebViews, which are the
        // JavaScript popup windows; the last in child order is taken as the most recent.
        Function1<View, Boolean> selector = BaseWebFragment::isWebView;

        Sequence<View> viewSequence = ViewGroupKt.getChildren(webView);
        ViewFilter viewFilter = new ViewFilter(selector);
        Sequence<View> filteringSequence = SequencesKt.filter(viewSequence, viewFilter);
        List<View> windows = SequencesKt.toList(filteringSequence);
        if (!windows.isEmpty()) {
          webView.removeView(windows.get(windows.size() - 1));
          handled = true;
        }
      }
      if (handled) {
        return;
      }

      // Set before any login return or pop so the router treats the resulting navigation as
      // backward; it is cleared after the non-WebView pop and on the paths that reach the end or
      // the lastNavParent branch.
      UrlRouter.navigatingBack = true;
      if (fragment instanceof LoginFragment) {
        if (fragment.getArguments()!=null) {
          handleLoginReturn(fragment.getArguments().getString("url"));
          return;
        }
      }

      // a login is pending: finish it with the original URL of the current page
      if (UrlRouter.loginPending) {
        handleLoginReturn(fragment.webView.getOriginalUrl());
        return;
      } else if (!(fragment instanceof WebViewFragment)) {
        toolbar.setTitle("");
        UrlRouter.popBackStack(this);
        // the page popped to has taken its load as backward; what follows is forward again
        UrlRouter.navigatingBack = false;
        // the title comes from the page shown after the pop, not from the page just left
        final BaseWebFragment shownFragment = getContentFragment();
        if (shownFragment != null && shownFragment.webView != null && !TextUtils.isEmpty(shownFragment.webView.getTitle())) {
          if (getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(shownFragment.webView.getTitle());
          }
        }
        return;
      } else {
        // When this activity was opened to return from a login and the current page is the
        // auth-failed page, back closes the activity instead of reloading that page.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(LoginActivity.EXTRA_RETURN_URL)) {
          KgoUrl current = KgoUrlCreator.INSTANCE.create(fragment.getTag());
          KgoUrl setting = KgoUrlCreator.INSTANCE.create(Site.authFailedUrl);
          boolean same = (current != null && setting != null) ? TextUtils.equals(current.getTargetUrl(), setting.getTargetUrl()) : false;
          if (same) {
            finish();
            return;
          }
        }
        WebViewFragment webFragment = ((WebViewFragment) fragment);
        // isOpenedAtSiteHome is checked here and in menuClick and updateToolbarForFragment to
        // finish or keep the page; a true result finishes the activity.
        if (webFragment.isOpenedAtSiteHome()) {
          finish();
          return;
        }
        final String lastNavParent = webFragment.lastNavParent;
        if (lastNavParent!=null) {
          // An empty parent value means a plain one-step back.
          if (lastNavParent.isEmpty()) {
            UrlRouter.popBackStack(this);
          } else {
            int parentType = -1;
            // Unknown values keep parentType at -1 and are treated as a custom parent URL in the
            // final else branch.
            switch (lastNavParent) {
              case "current":
                // pop the current page from the back stack
                parentType = 0;
                break;
              case "module":
                // pop to or open the navigation group parent
                parentType = 1;
                break;
              case "none":
                // close the activity
                parentType = 2;
                break;
              case "site":
                // go home
                parentType = 3;
                break;
            }

            if (parentType==0) {
              try {
                FragmentManager fm = getSupportFragmentManager();
                if (!UrlRouter.goHomeIfBackstackEmpty(this, fm)) {
                  // this can throw
                  int count = fm.getBackStackEntryCount();
                  // With fewer than two entries nothing is popped here; the method still clears
                  // navigatingBack and returns below.
                  if (count>=2) {
                    BaseWebFragment current = getContentFragment();
                    BaseWebFragment initial = UrlRouter.fragmentAt(this, 0);
                    BaseWebFragment second = UrlRouter.fragmentAt(this, 1);
                    BaseWebFragment secondPrevious = UrlRouter.fragmentAt(this, 2);
                    // With exactly two entries there is no index 3, so the fourth candidate stays
                    // null.
                    BaseWebFragment thirdPrevious = count>=3 ? UrlRouter.fragmentAt(this, 3) : null;

                    // When the current page's tag is the top back-stack entry (index count-1), the
                    // candidates shift by one: fragment 0 stands in for the current page and
                    // fragment 1 for the initial one; otherwise the two earlier candidates move
                    // down to fragments 1 and 2.
                    if (UrlRouter.findBackstackIndex(this, KgoUrlCreator.INSTANCE.create(current.getTag()))==count-1) {
                      current = initial;
                      initial = second;
                    } else {
                      thirdPrevious = secondPrevious;
                      secondPrevious = second;
                    }

                    boolean currentMatchesOriginalUrl = UrlRouter.isOriginalMatchesLastAccessed(current);

                    int secondPreviousIndex = (secondPrevious != null) ? UrlRouter.findBackstackIndex(this, KgoUrlCreator.INSTANCE.create(secondPrevious.getTag())) : -1;
                    int thirdPreviousIndex = (thirdPrevious != null) ? UrlRouter.findBackstackIndex(this, KgoUrlCreator.INSTANCE.create(thirdPrevious.getTag())) : -1;

                    if (initial != null) {
                      boolean initialMatchesOriginalUrl = UrlRouter.isOriginalMatchesLastAccessed(initial);

                      // Both the current and initial pages still show their original URL, so back
                      // skips two entries and pops to the third previous fragment, rebinding it to
                      // its last accessed URL; any failure throws to the catch, which goes home.
                      if (currentMatchesOriginalUrl && initialMatchesOriginalUrl) {
                        if (thirdPrevious != null && thirdPreviousIndex> -1 && fm.popBackStackImmediate(thirdPreviousIndex, 0)) {
                          KgoUrlAlias cUrl = KgoUrlCreator.INSTANCE.create(((WebViewFragment) thirdPrevious).lastUrl);
                          if (cUrl != null && cUrl.getTargetUrl() != null) {
                            String logPopThirdFragBack = "Popped back to third previous fragment, loading last accessed URL: " + cUrl.getTargetUrl();
                            thirdPrevious.bindViewModel(cUrl);
                          } else {
                            throw new Exception("Last accessed URL is null in third previous fragment.");
                          }
                        } else {
                          throw new Exception("Third previous fragment is null, or failed to pop backstack.");
                        }
                      } else { // One of the above has not passed
                        // Neither page matches its original URL, so back pops only to the second
                        // previous fragment and restores its last accessed URL.
                        if ((!currentMatchesOriginalUrl) && (!initialMatchesOriginalUrl)) { // Neither have passed
                          if (secondPrevious != null && fm.popBackStackImmediate(secondPreviousIndex, 0)) {
                            KgoUrlAlias cUrl = KgoUrlCreator.INSTANCE.create(((WebViewFragment) secondPrevious).lastUrl);
                            if (cUrl != null && cUrl.getTargetUrl() != null) {
                              String logPopSecondFragBack = "Popped back to second previous fragment, loading last accessed URL: " + cUrl.getTargetUrl();
                              secondPrevious.bindViewModel(cUrl);
                            } else {
                              throw new Exception("Last accessed URL is null in second previous fragment.");
                            }
                          } else {
                            throw new Exception("Second previous fragment is null, or failed to pop backstack.");
                          }
                        } else { // One has passed the last accessed check
                          // Exactly one page matched; pop to the second previous fragment and
                          // rebind it with a null URL, which is the path logged as loading its
                          // original URL. A failed pop here falls through silently rather than
                          // throwing.
                          if (secondPrevious != null && fm.popBackStackImmediate(secondPreviousIndex, 0)) {
                            String logPopSecondFragToOriginalUrl = "Popped back to second previous fragment, loading original URL: " + ((WebViewFragment) secondPrevious).originalUrl;
                            secondPrevious.bindViewModel(null);
                          }
                        }
                      }
                    }
                  }
                }
              } catch (Exception ex) {
                String logExceptionInPopCurrent = "Exception caught in popCurrent: " + ex.toString();
                UrlRouter.goHome(this);
              }

            } else if (parentType==1) {
              BaseWebFragment parent = getContentFragment();
              if (parent instanceof WebViewFragment) {
                KgoUrlAlias parentUrl = UrlRouter.navGroupUrlOf((WebViewFragment) parent);
                if (parentUrl!=null) {
                  if (getSupportFragmentManager().findFragmentByTag(parentUrl.getTargetUrl())!=null) {
                    UrlRouter.popToUrl(this, parentUrl);
                    String logPopParentSuccess = "popping to navgroup parent " + parentUrl.getTargetUrl();
                  }
                  else {
                    UrlRouter.openUrl(this, parentUrl);
                  }
                } else {
                  if (KurogoApplication.isInForeground()) {
                    UrlRouter.goHome(this);
                  }
                  Log.w(TAG, "nav group parent not found");
                }
              } else {
                Log.w(TAG, "nav group home not found");
                if (KurogoApplication.isInForeground()) {
                  UrlRouter.goHome(this);
                }
              }
            } else if (parentType==2) {
              finish();
            } else if (parentType==3) {
              UrlRouter.goHome(this);
            } else {
              // custom parent URL
              String logCustomParentPopTo = "Custom parent pop to: " + lastNavParent;
              KgoUrlAlias backUrl = KgoUrlCreator.INSTANCE.create(lastNavParent);
              if (backUrl!=null) {
                // The flag is set before popping so the router knows the pop may cross into
                // another site section.
                UrlRouter.switchingSite=true;
                UrlRouter.popToUrl(this, backUrl);
              } else {
                UrlRouter.popBackStack(this);
              }
            }
          }

          // Every lastNavParent branch returns here, so navigatingBack must be cleared before
          // leaving, like at the end of the method.
          UrlRouter.navigatingBack = false;

          return;
        }
      }
      // Fragments with no navigation parent fall back to a single back-stack pop.
      UrlRouter.popBackStack(this);
    } else {
      // No content fragment, for example while the splash shows, so back closes the activity.
      finish();
      return;
    }

    UrlRouter.navigatingBack = false;
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    snackbar = Snackbar.make(
        findViewById(R.id.content_frame),
        R.string.updateScreen,
        Snackbar.LENGTH_LONG
    );

    // Without network nothing is routed here; onResume shows the network error once the splash
    // state is detected.
    if (!KurogoApplication.isNetworkAvailable(this)) {
      return;
    }

    // intentExtras is read as set by the superclass; null means the activity was started without
    // extras.
    if (intentExtras == null) {
      // no extras: show the splash
      UrlRouter.showSplash(this, true);
    } else {
      Site.addListener(ModuleActivity.this);
      Theme.init(this);
      String notificationUrl = intentExtras.getString(NotificationActivity.EXTRA_URL);
      if (!TextUtils.isEmpty(notificationUrl)) {
        KgoUrlAlias cUrl = KgoUrlCreator.INSTANCE.create(notificationUrl);
        if (cUrl != null) {
          UrlRouter.navigateTo(this, cUrl, !"external".equals(cUrl.getType()));
        }
        return;
      } else {
        newIntentPending = false;
        String url = intentExtras.getString("url");
        if (!TextUtils.isEmpty(url)) {
          KgoUrlAlias cUrl = KgoUrlCreator.INSTANCE.create(url);
          if (cUrl!=null && (url != null) && cUrl.hasParam("_kgourl_navigationparent")) {
            // replace the "current" navigation parent with the site navigation parent
            String hackedUrl = url.replace("_kgourl_navigationparent=current", "_kgourl_navigationparent=site");
            cUrl = KgoUrlCreator.INSTANCE.create(hackedUrl);
          }

          if (cUrl!=null && !UrlRouter.routeUrl(this, cUrl)) {
            UrlRouter.navigateTo(this, cUrl, !"external".equals(cUrl.getType()));
            Log.w(TAG, "module activity set Fragment: " + cUrl.getTargetUrl());
            return;
          }
        } else {
          // With no "url" extra the URL is taken from the intent itself and written back as "url"
          // so later reads of the extras find it.
          KgoUrlAlias cUrl = KgoUrlCreator.INSTANCE.createFromIntent(getIntent());
          Bundle cExtras = getIntent().getExtras();
          if (cUrl != null) {
            if (cExtras != null) {
              cExtras.putString("url", cUrl.getTargetUrl());
            }
            UrlRouter.navigateTo(this, cUrl, !cUrl.isType("external"));
            return;
          } else {
            Log.w(TAG, "no intent param extra");
            if (cExtras!=null) {
              for(String key: cExtras.keySet()){
                Object value = cExtras.get(key);
                if (value!=null) {
                  String logUnknownExtra = "unknown extra " + key + " val: " + value.toString();
                }
              }
            }
            UrlRouter.showSplash(this, true);
          }
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cleared so handlers do not outlive the activity; results arriving afterward find no handler.
    pendingHandlers=null;
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Bundle extras = intent.getExtras();
    KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.createFromIntent(intent);

    // An intent with no extras only matters if it carries a URL, which is then stored on the
    // current intent; otherwise it is ignored and newIntentPending stays unchanged.
    if (extras==null || extras.isEmpty()) {
      if (kgoUrl!=null) {
        getIntent().putExtra("url", kgoUrl.getUriString());
      } else {
        return;
      }
    } else {
      if (kgoUrl!=null) {
        extras.putString("url", kgoUrl.getUriString());
      }
      // The new extras are merged into the activity's own intent so onResume reads them with
      // getIntent().
      getIntent().putExtras(extras);
      BaseWebFragment f = getContentFragment();
      if (extras.containsKey("url") && f!=null) {
        showBottomLoader();
      }
    }

    // onResume picks up this flag and navigates to the stored "url" unless a page load tag is
    // pending.
    newIntentPending = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    BaseWebFragment mCurrentFragment = getContentFragment();
    dismissDialogs();

    if (mCurrentFragment != null) {
      mCurrentFragment.onPause();
    }

    // stop listening for page content updates
    LocalBroadcastManager.getInstance(this).unregisterReceiver(contentUpdateReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    hideBottomLoader();

    // If we receive intent data from NotificationManager, navigate to the intended URL.
    Intent intent = getIntent();
    if (intent != null) {
      Bundle bundle = getIntent().getExtras();
      // A "STATE" extra marks a notification launch; it and "url" are removed first, and the new
      // intent that brought them is taken as handled, so a later resume does not navigate again.
      if (bundle != null && bundle.containsKey("STATE")) {
        String state = bundle.getString("STATE");
        if (state != null && !state.isEmpty()) {
          intent.removeExtra("STATE");
          intent.removeExtra("url");
          newIntentPending = false;
          setIntent(intent);

          switch (state) {
            case "STATE_NOTIFICATION_RECEIVED":
              String url = bundle.getString("url");
              final KgoUrlAlias back = KgoUrlCreator.INSTANCE.create(url);
              if (back != null) {
                Log.w(TAG, "new intent url: " + back.getTargetUrl());
                UrlRouter.navigateTo(this, back, !"external".equals(back.getType()));
              }
              // Returning here skips registering the update receiver for this resume.
              return;
          }
        }
      }
    }

    // listen for page content update broadcasts while resumed
    LocalBroadcastManager.getInstance(this).registerReceiver(contentUpdateReceiver,
        new IntentFilter("h.a.g0.a"));

    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
    boolean showSplash = (fragment == null || SplashFragment.TAG.equals(fragment.getTag()));
    // Returning from a login, or a pending refresh tag, only restarts the WebView timers so the
    // page is not reloaded.
    if ((null != intent && intent.getExtras()!=null && intent.getExtras().containsKey(LoginActivity.EXTRA_RETURN_URL))
        || toolbar.getTag(R.string.refresh) != null) {
      Log.w(TAG, "onResume has extra, has tag, do not refresh after return");
      if (!showSplash) {
        BaseWebFragment webFragment = (BaseWebFragment) fragment;
        WebView webView = webFragment.webView;
        if (webView != null) {
          webView.resumeTimers();
          webFragment.webView.onResume();
        }
      }
    } else if (showSplash) {
      if (getSupportActionBar() != null) {
        getSupportActionBar().hide();
      }
      if (!KurogoApplication.isNetworkAvailable(this)) {
        NetworkAwareActivity.networkErrorAtLaunch(this);
        Log.e(TAG, "no network");
      } else if (HelloRequest.helloDeferred) {
        // deferred app initialization
        UrlRouter.showSplash(this, true);
      }
    } else {
      fragment.onResume();
      // A content_frame tag means loadPage is in progress; the tag is cleared and the pending new
      // intent is dropped in favor of that load.
      if (toolbar.getTag(R.id.content_frame)!=null) {
        toolbar.setTag(R.id.content_frame, null);
        newIntentPending = false;
        Log.w(TAG, "reset tag to null");
      } else {
        if (newIntentPending) {
          newIntentPending = false;
          if (UrlRouter.loginPending) {
            UrlRouter.loginPending = false;
          }
          if (intent != null) {
            intentExtras = intent.getExtras();
            // intentExtras is dereferenced without a null check, so this path expects the new
            // intent to have carried extras.
            if (intentExtras.containsKey("url")) {
              if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
              }
              final String url = intentExtras.getString("url", null);
              final KgoUrlAlias back = KgoUrlCreator.INSTANCE.create(url);
              if (back != null) {
                Log.w(TAG, "new intent url: " + back.getTargetUrl());
                UrlRouter.navigateTo(this, back, !"external".equals(back.getType()));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Closes the drawer and opens the given search URL.
   *
   * @param searchUrl the search URL
   */
  @Override
  public void runSearch(KgoUrlAlias searchUrl) {
    drawerLayout.closeDrawer(drawerView);
    UrlRouter.openUrl(this, searchUrl);
  }

  @Override
  public void userMenuUpdate(Menu userMenu) {
    if (userMenu != null) {
      super.userMenuUpdate(userMenu);
      runOnUiThread(invalidateMenuTask);
    }
  }

  /**
   * determine if a startActivityForResult() callback is waiting for an event to be received in
   * onActivityResult(). Determination is made by inspecting a SparseArray created by the caller.
   *
   * @param requestCode code being received with an Intent returning a value back to an Activity calling Activity
   * @return true if a callback is waiting to be fired or false otherwise
   */
  public boolean hasPendingHandler(int requestCode) {
    // False after onDestroy, when the array is nulled, or before any handler was registered.
    return pendingHandlers!= null
        &&
        pendingHandlers.size()>0
        &&
        pendingHandlers.indexOfKey(requestCode)>=0;
  }

  // returns to the given URL after a login finished or was cancelled
  public void handleLoginReturn(final String backUrl) {
    String logLoginBack = "login back: " + backUrl;

    UrlRouter.navigatingBack = true;
    KgoUrlAlias backKgoUrl = KgoUrlCreator.INSTANCE.create(backUrl);
    if (null != backKgoUrl) {
      KgoUrlAlias parentKgoUrl = UrlRouter.resolveNavParent(backKgoUrl);
      final String authority = backKgoUrl.getQueryValue("_kgologin_authority");
      Fragment currentFragment = getContentFragment();
      if (null != parentKgoUrl) {
        String logBackUrl = "Returning back to URL: " + parentKgoUrl.getUriString();
        if (currentFragment instanceof LoginFragment && currentFragment.getHost() instanceof ModuleActivity) {
          UrlRouter.popToUrl(this, parentKgoUrl);
        }
      } else if (authority != null && authority.equals(Site.authority) && Site.authFailedUrl != null) {
        UrlRouter.startLoginActivity(this, Site.authFailedUrl);
      }

      getToolbar().setTag(R.id.loginLoader, null);
      UrlRouter.loginPending = false;
    } else {
      UrlRouter.goHome(this);
    }

    UrlRouter.navigatingBack = false;
    UrlRouter.loginPending = false;
    updateBottomLoader(false);
  }

  public void loadPage(final String url) {
    this.loadPage(url, true);
  }

  public void loadPage(final String url, boolean reload) {
    // The URL is stored on the toolbar so reloadCurrentPage and onResume can find the pending
    // page.
    this.toolbar.setTag(R.id.content_frame, url);
    new PageLoadTask(reload, url).execute(this);
  }

  public void reloadCurrentPage(final boolean success) {
    final String url = (String) this.toolbar.getTag(R.id.content_frame);
    if (success) {
      // Native browser contexts reload in place; other URLs go through the login activity and the
      // stored page is cleared.
      if (LoginUtils.isNativeBrowserContext(KgoUrlCreator.INSTANCE.create(url))) {
        new PageLoadTask(url).execute(ModuleActivity.this);
      } else {
        UrlRouter.startIntent(ModuleActivity.this,
            LoginActivity.createIntent(this, url),
            0
        );
        this.toolbar.setTag(R.id.content_frame, null);
      }
    } else {
      // not granted: treat it like a cancelled login
      handleLoginReturn(url);
    }
  }

  /**
   * Organize a SparseArray containing {@code ActivityResultHandler} instances so that when {@code onActivityResult} fires, a caller
   * can be notified.
   *
   * @param intent the intent to start
   * @param handler handler correlating to an intent and flag int
   * @param flag int correlating to an intent and ActivityResultHandler, used to re-acquire handler instance
   */
  public void startActivityForHandler(Intent intent, ActivityResultHandler handler, int flag) {
    // Created lazily on first use; a second call with the same flag replaces the earlier handler.
    if (pendingHandlers == null) {
      pendingHandlers = new SparseArray<>();
    }
    pendingHandlers.put(flag, handler);
    UrlRouter.startIntent(this, intent, flag);
    String logStartActivityForHandler = "start activity for handler " + flag;
  }

  /**
   * Updates the toolbar colors, the title and the drawer lock mode for the shown fragment.
   *
   * @param fragment the shown fragment, or null if there is none
   */
  public void updateToolbarForFragment(BaseWebFragment fragment) {
    // No page or the splash: hide the toolbar and lock the drawer closed.
    if ((fragment == null) || SplashFragment.TAG.equals(fragment.getTag())) {
      runOnUiThread(() -> {
        if (getSupportActionBar() != null) {
          getSupportActionBar().hide();
        }
        supportInvalidateOptionsMenu();
        // locked closed
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      });
      return;
    }

    final Theme theme = Site.getSiteTheme();

    if (theme != null) {
      toolbar.setBackgroundColor(theme.backgroundColor);
      toolbar.setTitleTextColor(theme.titleTextColor);
    }

    // Until both menus are loaded, only the colors are applied and the rest waits on
    // navigationPending.
    if (Site.getNavigationMenu() == null || Site.getUserMenu() == null) {
      navigationPending = true;
      return;
    }

    if (fragment instanceof WebViewFragment) {
      BaseWebFragment currentContentFragment = getContentFragment();
      Boolean homeHasNavigation = Boolean.valueOf(Site.getSiteHomeHasNavigation());
      boolean contentIsHome = currentContentFragment instanceof WebViewFragment && ((WebViewFragment) currentContentFragment).isOpenedAtSiteHome();
      // Both fragments are checked, and the toolbar and drawer lock only apply when the site's
      // home page has no navigation bar.
      boolean homeWithoutNavigation = contentIsHome && !homeHasNavigation;

      if (homeWithoutNavigation) {
        boolean fragmentIsHome = ((WebViewFragment) fragment).isOpenedAtSiteHome();
        if (fragmentIsHome) { // applying both conditions
          runOnUiThread(() -> {
            if (getSupportActionBar() != null) {
              getSupportActionBar().setTitle("");
              getSupportActionBar().hide();
            }
            // locked closed
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
          });
          return;
        }
      }
    }

    // release the drawer lock and show the page title
    runOnUiThread(() -> {
      // undefined lock mode
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
      if (getSupportActionBar() != null) {
        getSupportActionBar().show();
        if (fragment.webView != null) {
          String pageTitle = WebUtils.getPageTitle(fragment.webView);
          if (!isFinishing()) {
            if (getSupportActionBar() != null) {
              getSupportActionBar().setTitle(pageTitle);
            }
          }
        }
      }
    });
  }

  /**
   * Passes a message back to the JavaScript dispatcher to signal an executed API command.
   */
  public void invokeNativeCallback(int callbackId, JSONObject data, ErrorHandler error) {
    // Null data or error becomes the JavaScript literal null, for example id 3 with no error gives
    // kurogo.nativeAPICallback(3, null, {...}).
    String args = data == null ? "null" : data.toString();
    String errorString = "null";

    if (error != null) {
      JSONObject errorObject = new JSONObject();
      try {
        errorObject.put("code", error.code);
        if (error.title != null) {
          errorObject.put("title", error.title);
        }

        String message = error.message;
        if (message != null) {
          errorObject.put("message", message);
        }

        errorString = errorObject.toString();
      } catch (Exception ex) {
        Log.w(TAG, "Unable to build error json object: " + ex.toString());
      }
    }

    String jsString =
        "kurogo.nativeAPICallback("
            + callbackId + ", "
            + errorString + ", "
            + args + ")";
    BaseWebFragment fragment = getContentFragment();

    // A content fragment with a WebView must exist, or this throws.
    fragment.webView.evaluateJavascript(jsString, null);
    String logEvalJavascript = "Executing javascript: " + jsString;
  }

  public void trackDialog(AlertDialog dialog) {
    dialogs.add(dialog);
  }

  /**
   * Whether the HTTP basic/digest credentials dialog is showing; BasicAuthDialog clears it when it
   * is dismissed.
   */
  public boolean authDialogShowing = false;

  public void setAuthDialogShowing(boolean showing) {
    authDialogShowing = showing;
  }

  /**
   * LoginHandler.LoginCallback implementation
   */
  @Override
  public void onLoginResult(final String url, final boolean error) {
    // Results arriving in the background are dropped.
    if (!KurogoApplication.isInForeground()) {
      return;
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // An empty or unparsable URL shows an error toast, but loginAndLoad still runs with it.
        if (TextUtils.isEmpty(url) || KgoUrlCreator.INSTANCE.create(url) == null) {
          Toast.makeText(ModuleActivity.this, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
        }
        PageNavigator.loginAndLoad(ModuleActivity.this, url);
      }
    });
  }

  public static class PageLoadTask extends AsyncTask<ModuleActivity, Void, Void> {
    public String url;
    public final boolean reload;

    /**
     * The one-argument constructor always reloads.
     */
    public PageLoadTask(boolean reload, String url) {
      this.reload = reload;
      this.url = url;
    }

    public PageLoadTask(String url) {
      this.reload = true;
      this.url = url;
    }

    @Override
    public Void doInBackground(ModuleActivity... params) {
      if (params != null) {
        final ModuleActivity activity = params[0];
        // Only the hand-off is in the background; the load itself runs on the UI thread. Only the
        // first activity argument is used.
        activity.runOnUiThread(new PageLoadRunnable(this, activity));
      }
      return null;
    }
  }
}
