/*
 * Runs on the UI thread of the module activity captured at construction, after connectivity
 * returns. It hides the offline bar and dismisses the activity's dialogs, then picks one recovery
 * step. A showing launch error dialog, or a missing content fragment, leads to a full activity
 * reset; otherwise a fragment that needs a reload is reloaded or rebound.
 */
package app.valrolin;

import android.app.Dialog;

import app.browser.BaseWebFragment;
import app.browser.LoginFragment;
import app.browser.WebViewFragment;
import app.network.NetworkState;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Called when we come back online. Dismisses and resets the network errors at app launch dialog and associated state.
 */
public final class NetworkRestoredTask implements Runnable {
    /**
     * Fixed at construction; run uses it even if a different activity has become current since.
     */
    public final ModuleActivity activity;

    @Override
    public void run() {
        ModuleActivity moduleActivity = this.activity;
        NetworkAwareActivity.hideNetworkAlert();
        moduleActivity.dismissDialogs();
        BaseWebFragment baseWebFragment = moduleActivity.getContentFragment();
        Dialog launchErrorDialog = KurogoApplication.instance.getLaunchErrorDialog();
        // A launch error dialog that is still showing takes priority over the fragment checks.
        if (launchErrorDialog != null && launchErrorDialog.isShowing()) {
            launchErrorDialog.dismiss();
            moduleActivity.resetActivity();
        } else if (baseWebFragment == null) {
            moduleActivity.resetActivity();
        } else if (baseWebFragment.needsReload()) {
            if (baseWebFragment instanceof WebViewFragment) {
                ((WebViewFragment) baseWebFragment).loadRequest(null, true);
            } else {
                NetworkState netState = NetworkAwareActivity.getNetworkMonitor().getState();
                // A login fragment gets special handling only when the monitor reports Connected
                // with reason UNBLOCKED. It is then rebound only if its login client exists and
                // has not finished, so a completed login is not restarted.
                boolean unblockedLogin = baseWebFragment instanceof LoginFragment && (netState instanceof NetworkState.Connected) && ((NetworkState.Connected) netState).getReason() == NetworkState.Connected.ConnectedReason.UNBLOCKED;
                if (unblockedLogin) {
                    LoginFragment loginFragment = (LoginFragment) baseWebFragment;
                    if (loginFragment.loginClient != null && !loginFragment.loginClient.loginFinished) {
                        loginFragment.bindViewModel(null);
                    }
                } else {
                    baseWebFragment.bindViewModel(null);
                }
            }
        }
    }

    public NetworkRestoredTask(ModuleActivity moduleActivity) {
        this.activity = moduleActivity;
    }
}
