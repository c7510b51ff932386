/*
 * Kotlin callback handed to RequestLocationCoroutine. When invoked, it ignores its argument and
 * starts a site load with LocationTracker's current params.
 */
package app.browser;

import kotlin.jvm.functions.Function1;

public final class LocationReceiver implements Function1 {
    public final SplashFragment fragment;

    public LocationReceiver(SplashFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object object) {
        return SplashFragment.fetchSiteWithLocation(fragment);
    }
}
