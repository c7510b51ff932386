/*
 * Hosts the login web view and drives the login flow. LoginTask fetches the login URL off the main
 * thread and hands the response parts to ReloadTask's result handling. It also catches URLs whose
 * scheme is the app's package name and passes them to finishLogin. finishLogin parses the returned
 * extras and may clear stored login keys. It then lets LoginHandler take API returns, and
 * otherwise loads the success or failure URL on the UI thread. startLogin sends a login return
 * through LoginHandler using the application's login callback.
 */
package app.browser;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.R;
import app.auth.HttpClient;
import app.auth.LoginHandler;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.PageNavigator;
import app.navigation.UrlRouter;
import app.settings.KurogoSettings;
import app.util.LoginUtils;
import app.webview.LoginClient;
import app.webview.ModuleChromeClient;
import okhttp3.Response;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class LoginFragment extends BaseWebFragment {
    public static final String TAG = LoginFragment.class.getSimpleName();

    public String loginUrl;
    public LoginClient loginClient;

    /**
     * Builds a LoginHandler from the app-wide callback of loginDelegate, the extras parsed from
     * the return URL and the global preferences, then sends the login return at once.
     */
    public static void startLogin(String loginReturn) {
        Bundle extras = LoginUtils.parseExtrasFromUrl(loginReturn);
        LoginHandler.LoginCallback loginCallback =
            KurogoApplication.loginDelegate.getLoginCallback();
        LoginHandler handler = new LoginHandler(loginCallback, extras, KurogoSettings.getGlobalPrefs());
        handler.sendLoginReturn();
    }
    @Override
    public int getLayoutId() {
        return R.layout.fragment_login;
    }
    @Override
    public String getViewModelKey() {
        // The view model key is the "url" argument. Every instance without arguments shares the
        // one fixed fallback key.
        Bundle args = getArguments();
        if (args != null) {
            return args.getString("url");
        } else {
            return "OKLoginFragment";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may return no view; returning early avoids calling findViewById on null.
        if(rootView == null) return null;
        webView = rootView.findViewById(R.id.login_wview);

        bottomBar = rootView.findViewById(R.id.login_bottomBarLoader);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity != null) {
            ModuleChromeClient.configureWebView(activity, webView);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        loginClient = new LoginClient(activity);
        webView.setWebViewClient(loginClient);

        Bundle args = getArguments();
        // Without a "url" argument an error toast is shown and nothing loads, so loginUrl stays
        // null.
        if(args == null || !args.containsKey("url")) {
            Log.e(TAG, "Login Fragment has no url parameter");
            Toast.makeText(getContext(), R.string.generic_error_description, Toast.LENGTH_SHORT).show();
            return;
        }
        loginUrl = args.getString("url");
        if(activity != null) {
            // execute only queues the task, so the hide call below runs right away.
            // ReloadTask.onPostExecute hides the loader again when the fetch ends.
            activity.showBottomLoader();
        }
        new LoginTask(this, referer, loginUrl).execute();
        if(activity != null) {
            activity.hideBottomLoader();
        }
    }

    @Override
    public void bindViewModel(KgoUrlAlias alias) {
        Activity activity = getActivity();
        boolean hasModuleActivity = activity instanceof ModuleActivity;
        if (hasModuleActivity) {
            ((ModuleActivity) activity).showBottomLoader();
        }
        new LoginTask(this, referer, loginUrl).execute();
        if (hasModuleActivity) {
            ((ModuleActivity) activity).hideBottomLoader();
        }
    }

    /**
     * Unlike its parent, this task skips the cache and loading checks. It intercepts
     * package-scheme URLs, and it shows non-successful responses instead of treating them as
     * errors.
     */
    public static class LoginTask extends ReloadTask {
        public LoginTask(LoginFragment inFragment, String referer, String url) {
            super(inFragment, referer, url);
        }

        @Override
        public void onPostExecute(String[] result) {
            // A null result, or an app in the background, stops here. This keeps ReloadTask from
            // sending a null result to ErrorHandler.
            if (isCancelled() || !KurogoApplication.isInForeground() || result == null) {
                return;
            }
            super.onPostExecute(result);
        }

        @Override
        public String[] doInBackground(final Object... params) {

            // The cast holds because the constructor only accepts a LoginFragment.
            LoginFragment frag = (LoginFragment) fragmentRef.get();
            if (frag == null || TextUtils.isEmpty(url)) {
                cancel(true);
                return null;
            }

            final KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(url);
            if (kgoUrl == null) return null;
            String scheme = kgoUrl.getScheme();
            // The scheme is compared case-insensitively with the package name. finishLogin runs on
            // this background thread and posts its UI work through runOnUiThread. Returning null
            // makes onPostExecute do nothing.
            if (scheme != null && scheme.equalsIgnoreCase(KurogoSettings.getPackageName())) {
                // this URL came from an intent, finish the process of handling login flow
                finishLogin((ModuleActivity) frag.getActivity(), url);
                return null;
            }
            // url is replaced by its normalized form before the fetch.
            url = kgoUrl.getUriString();

            Response response = HttpClient.fetchUrl(
                frag.getContext(), url
            );
            if (response == null) {
                String msg = "login fragment returned null: " + url;
                this.cancel(true);
                return null;
            }

            // A redirect is closed and yields null, so nothing is loaded.
            if (response.isRedirect()) {
                response.close();
                return null;
            }
            // A non-successful response is only logged; its body is still read and shown below.
            if (!response.isSuccessful()) {
                String msg = "login response not successful " + response.code();
                Log.w(TAG, msg);
            }

            String[] responseParts = PageNavigator.readResponseParts(response);
            response.close();
            return responseParts;
        }
    }

    public static void finishLogin(final ModuleActivity activity, final String result) {
        Bundle resultsParameters = LoginUtils.parseExtrasFromUrl(result);

        boolean isSuccess = LoginUtils.isLoginStatusSuccess(resultsParameters);
        // Stored keys are cleared only when the status is success and _kgologin_action is neither
        // "cancel" nor "login". For example, a success with no action clears them.
        if (
                !"cancel".equals(resultsParameters.get("_kgologin_action")) &&
                        !(resultsParameters.containsKey("_kgologin_action") &&
                                "login".equals(resultsParameters.getString("_kgologin_action"))) &&
                        isSuccess
        ) {
            SharedPreferences settings = KurogoSettings.getGlobalPrefs();
            SharedPreferences.Editor editor = settings.edit();
            // Both removes go through the same editor, so the single apply commits both. The
            // authority argument is the prefix passed to hostTitle.
            String hostName = BiometricOptInDialog.hostTitle(
                    resultsParameters.getString("_kgologin_authority")
            );
            editor.remove(hostName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                editor.remove(EncryptServiceV23.TAG + hostName).apply();
            } else {
                editor.remove(EncryptService.TAG + hostName).apply();
            }
        }

        // API returns go to LoginHandler first. If it handles the action, the raw result URL is
        // reloaded on the UI thread and the success and failure links are not used.
        boolean fromAPI = resultsParameters.containsKey("_kgologin_return_api");
        if (fromAPI) {
            boolean handledByApp = LoginHandler.handleAction(
                    UrlRouter.isDeviceSecure(activity),
                    activity, resultsParameters, KurogoSettings.getGlobalPrefs()
            );
            if (handledByApp) {
                activity.runOnUiThread(() -> activity.loadPage(result, false));
                return;
            }
        }

        final KgoUrlAlias loginResultLink;
        // The success or failure URL is decoded from the extras. If it is missing or cannot be
        // parsed, create gives null, and the UI step below shows an error toast and goes home.
        if (isSuccess) {
            String successUrl = LoginUtils.getDecodedExtra(
                    resultsParameters, "_kgologin_success_url"
            );
            loginResultLink = KgoUrlCreator.INSTANCE.create(successUrl);
        } else {
            Log.w(TAG, "auth api call failed?!?");
            String failureUrl = LoginUtils.getDecodedExtra(
                    resultsParameters, "_kgologin_failure_url"
            );
            loginResultLink = KgoUrlCreator.INSTANCE.create(failureUrl);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginResultLink == null) {
                    Log.e(TAG, "empty login return param");
                    Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                    UrlRouter.goHome(activity);
                } else {
                    String msg = "finish callback " + loginResultLink.getUriString();
                    Log.e(TAG, msg);

                    // This static flag is set before loadPage and is not reset here.
                    PageNavigator.allowStateLoss = true;
                    PageNavigator.loadPage(activity, loginResultLink);
                }
            }
        });
    }
}
