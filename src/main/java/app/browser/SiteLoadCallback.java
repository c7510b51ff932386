/*
 * One-shot observer on an ApiRequestTask's completion. On its first call it removes itself from
 * the task, so later completions are ignored. It then reloads the site through the fragment's
 * loadSite, which does nothing while a hello is in flight.
 */
package app.browser;

import app.auth.ApiRequestTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SiteLoadCallback implements Function1 {
    public final SplashFragment fragment;
    public final ApiRequestTask task;

    public SiteLoadCallback(SplashFragment fragment, ApiRequestTask task)
    {
        this.fragment = fragment;
        this.task = task;
    }

    @Override
    public Object invoke(Object o) {
        // The payload must be Unit; any other type makes this cast throw.
        Unit _none = (Unit)o;
        task.completion.removeObserver(this);
        SplashFragment.reloadSite(fragment);
        return Unit.INSTANCE;
    }
}
