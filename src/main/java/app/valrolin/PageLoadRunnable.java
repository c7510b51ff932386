package app.valrolin;

import android.os.Build;

import app.browser.LoginFragment;
import app.kgo.url.MutableKgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.PageNavigator;
import app.util.LoginUtils;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

/**
 * Loads a PageLoadTask's URL on the UI thread. A reload opens it as a page of its own through
 * PageNavigator. Without reload the URL is a login return whose action LoginHandler.handleAction
 * let through (ModuleActivity.loadPage(url, false) from LoginFragment.finishLogin and LoginClient):
 * it goes to the login return API through LoginFragment.startLogin, whose LoginHandler applies the
 * result and hands the page to show to the login callback.
 */
public final class PageLoadRunnable implements Runnable {
    public final ModuleActivity.PageLoadTask task;
    public final ModuleActivity activity;

    public PageLoadRunnable(ModuleActivity.PageLoadTask task, ModuleActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A task that runs after the activity began finishing is dropped, so nothing loads into a
        // closing activity.
        if (activity.isFinishing()) {
            return;
        }
        // A login URL the user has just been confirmed for (BiometricChallengeUi, or the device
        // credential screen through ModuleActivity.reloadCurrentPage), whose authority has a
        // remembered login: its login token API signs in again, as the login return API.
        String signIn = task.reload ? rememberedLogin(task.url) : null;
        if (!task.reload) {
            LoginFragment.startLogin(task.url);
        } else if (signIn != null) {
            LoginFragment.startLogin(signIn);
        } else {
            PageNavigator.loadUrlString(activity, task.url);
        }
    }

    /**
     * The login URL with the login token API remembered for its authority (decrypted by the
     * encryption service that stored it) as its login return API; null when it is no login URL or
     * nothing is remembered for its authority.
     */
    public static String rememberedLogin(String url) {
        // A null from create is treated like a URL that is no login action.
        KgoUrlAlias login = KgoUrlCreator.INSTANCE.create(url);
        if (login == null || !LoginUtils.isLoginAction(login)) {
            return null;
        }
        String authority = login.getQueryValue("_kgologin_authority");
        // From API 23 the token is read through EncryptServiceV23. Older devices use
        // EncryptService, which needs the application as its context.
        String tokenApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? EncryptServiceV23.decryptToken(authority)
                : EncryptService.decryptToken(KurogoApplication.instance, authority);
        if (tokenApi == null) {
            return null;
        }
        ((MutableKgoUrl) login).addQueryParam("_kgologin_return_api", tokenApi);
        return login.getUriString();
    }
}
