package app.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import e.n.a.r;

import app.Ids;
import app.browser.LoginFragment;
import app.kgo.url.KgoUrlAlias;
import app.util.LoginUtils;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Shows a LoginFragment in the content frame for target, pushed onto the back stack under the
 * target URL.
 */
public final class ShowLoginFragmentRunnable implements Runnable {
    public final ModuleActivity activity;
    public final KgoUrlAlias target;
    public final e.n.a.j_2 fragmentManager;

    public ShowLoginFragmentRunnable(
            ModuleActivity activity,
            KgoUrlAlias target,
            e.n.a.j_2 fragmentManager
    ) {
        this.activity = activity;
        this.target = target;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void run() {
        // Cleared before anything else, so the flag is reset even when no login page address is
        // produced.
        UrlRouter.loginPending = false;
        String pageAddress = LoginUtils.prepareLoginReturn(activity, target);
        // A null page address means no login fragment is shown at all.
        if (pageAddress != null) {

            r transaction = fragmentManager.a();
            Fragment loginFragment = new LoginFragment();
            Bundle args = new Bundle();
            args.putString("url", pageAddress);
            loginFragment.e(args);

            String trace = "login fragment mPageAddress " + pageAddress;

            // The fragment is tagged with the target's tag so it can later be found by that tag.
            transaction.a(Ids.content_frame, loginFragment, target.getTag());

            String urlFromIntend = target.getTargetUrl();
            // add the transaction to the back stack under the target URL
            if (!transaction.i) {
                // Guards the back-stack add; it throws if the transaction forbids back-stack
                // entries.
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            transaction.h = true;
            transaction.j = urlFromIntend;
            transaction.b();
            // Runs the commit at once, so the fragment is in place before the action bar is
            // changed.
            fragmentManager.b();

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().j();
            }
        }
    }
}
