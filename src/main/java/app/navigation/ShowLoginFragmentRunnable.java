/*
 * Shows the login page in a module activity's content frame once a login is needed for a target
 * URL. It clears the pending-login flag, asks LoginUtils for the login page address and, when
 * there is one, replaces the content with a LoginFragment. The transaction goes on the back stack
 * under the target URL and is run at once, and the action bar is then shown.
 */
package app.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.R;
import app.browser.LoginFragment;
import app.kgo.url.KgoUrlAlias;
import app.util.LoginUtils;

import welbemex.kurogo.activity.ModuleActivity;

public final class ShowLoginFragmentRunnable implements Runnable {
    public final ModuleActivity activity;
    public final KgoUrlAlias target;
    public final FragmentManager fragmentManager;

    public ShowLoginFragmentRunnable(
            ModuleActivity activity,
            KgoUrlAlias target,
            FragmentManager fragmentManager
    ) {
        this.activity = activity;
        this.target = target;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void run() {
        // The flag is cleared first, so it is reset even when no login page follows.
        UrlRouter.loginPending = false;
        String pageAddress = LoginUtils.prepareLoginReturn(activity, target);
        // A null address means nothing is shown and the current content stays.
        if (pageAddress != null) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment loginFragment = new LoginFragment();
            Bundle args = new Bundle();
            args.putString("url", pageAddress);
            loginFragment.setArguments(args);

            String trace = "login fragment mPageAddress " + pageAddress;

            // The fragment tag uses target.getUrl(), while the back stack entry below is named
            // with getTargetUrl().
            transaction.replace(R.id.content_frame, loginFragment, target.getUrl());

            String targetUrl = target.getTargetUrl();
            // add the transaction to the back stack under the target URL
            if (!transaction.isAddToBackStackAllowed()) {
                // addToBackStack would throw anyway when it is not allowed; this check raises the
                // same kind of exception with its own message.
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            transaction.addToBackStack(targetUrl);
            // Allowing state loss lets the commit go ahead even after the activity has saved its
            // state, where a plain commit would throw.
            transaction.commitAllowingStateLoss();
            // Running the pending transaction now puts the login fragment in place before the
            // action bar is shown.
            fragmentManager.executePendingTransactions();

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().show();
            }
        }
    }
}
