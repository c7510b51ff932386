package welbemex.kurogo.activity;

import android.app.Activity;
import android.content.Intent;

import app.kgo.url.KgoUrlAlias;

/**
 * A login in a browser tab, started for a result by ModuleActivity. The login itself returns to
 * the app through the login return URL; when the user comes back from the tab without it, the
 * result is RESULT_CANCELED with the login URL as {@link LoginActivity#EXTRA_RETURN_URL}
 * (without it when there was no login page to open), which ModuleActivity.onActivityResult turns
 * into the page to go back to.
 */
public class TabLoginActivity extends LoginActivity {
  public static final int REQUEST_CODE = 33;

  public static Intent createIntent(Activity activity, KgoUrlAlias request) {
    Intent intent = new Intent(activity, TabLoginActivity.class);
    // Without a request there is no "url" extra; onResume then finds no login URL and returns with
    // no data.
    if (request != null) {
      intent.putExtra("url", prepareLoginUrl(activity, request.getUriString()));
    }
    return intent;
  }

  @Override
  public void returnToApp(String returnUrl) {
    Intent data = null;
    if (returnUrl != null) {
      data = new Intent();
      data.putExtra(EXTRA_RETURN_URL, returnUrl);
    }
    // Always RESULT_CANCELED; only whether the return URL is present tells the two cases apart.
    setResult(RESULT_CANCELED, data);
    finish();
  }
}
