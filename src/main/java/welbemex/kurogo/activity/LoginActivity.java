package welbemex.kurogo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import app.kgo.url.MutableKgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.settings.LoginReturn;
import app.util.LoginUtils;

/**
 * A login in the browser: opens the login page of its "url" extra in a browser tab (Custom Tabs).
 * The login page answers with a redirect to the app's login return URL
 * ({@link LoginReturn#loginReturnUri}), which the browser hands to ModuleActivity. When the user
 * comes back here from the tab instead (closed it, or the login never returned), this activity
 * ends.
 */
public class LoginActivity extends Activity {
  public static final String TAG = LoginActivity.class.getSimpleName();

  /**
   * The URL a login returns to: the login URL itself, in the result of a tab login that did not
   * come back to the app.
   */
  public static final String EXTRA_RETURN_URL = "kgologin_return_url";
  /**
   * Marks a ModuleActivity intent that shows a login screen (the auth-failed page) to which back
   * may return.
   */
  public static final String EXTRA_SHOW_BACK = "kgologin_show_back";

  /**
   * Saved with the state, so an activity recreated while the tab is shown takes its next resume as
   * the return from the tab.
   */
  private static final String STATE_TAB_OPENED = "tabOpened";

  public String loginUrl;
  /** Whether the tab has been opened, so the next resume is the return from it. */
  public boolean tabOpened = false;

  public static Intent createIntent(Context context, String url) {
    Intent intent = new Intent(context, LoginActivity.class);
    intent.putExtra("url", prepareLoginUrl(context, url));
    return intent;
  }

  /**
   * Asks the login page to return to the app's login return URL. Called from a ModuleActivity, the
   * from and referer URLs are kept for the login return API as for a login in the app.
   */
  public static String prepareLoginUrl(Context context, String url) {
    KgoUrlAlias kgoUrl = KgoUrlCreator.INSTANCE.create(url);
    // A URL the creator cannot read goes out unchanged, without the return parameter.
    if (kgoUrl == null) {
      return url;
    }
    // Added only once; a URL that already names a return URL keeps its own.
    if (!kgoUrl.hasParam("_kgologin_native_return_url")) {
      ((MutableKgoUrl) kgoUrl).addQueryParam("_kgologin_native_return_url", LoginReturn.loginReturnUri);
    }
    if (context instanceof ModuleActivity) {
      return LoginUtils.prepareLoginReturn((ModuleActivity) context, kgoUrl);
    }
    return kgoUrl.getUriString();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loginUrl = getIntent().getStringExtra("url");
    tabOpened = savedInstanceState != null && savedInstanceState.getBoolean(STATE_TAB_OPENED);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The first resume opens the tab; any later one means the user is back here, and the activity
    // ends with the login URL.
    if (tabOpened) {
      // back from the tab without the login coming back here
      Log.w(TAG, "back from the login tab: " + loginUrl);
      returnToApp(loginUrl);
      return;
    }
    // Set before the launch, so an empty URL or a failed launch is not tried again on the next
    // resume.
    tabOpened = true;
    if (TextUtils.isEmpty(loginUrl)) {
      Log.e(TAG, "no login url");
      returnToApp(null);
      return;
    }
    try {
      new CustomTabsIntent.Builder()
          .setShowTitle(true)
          .build()
          .launchUrl(this, Uri.parse(loginUrl));
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, "no browser for the login tab", e);
      returnToApp(null);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(STATE_TAB_OPENED, tabOpened);
  }

  /**
   * Ends the login screen; the activity below it (the ModuleActivity that started it) shows again.
   *
   * @param returnUrl the URL to return to, or null when there is none
   */
  public void returnToApp(String returnUrl) {
    // The base class ignores the URL; TabLoginActivity overrides this to hand it back as a result.
    finish();
  }
}
