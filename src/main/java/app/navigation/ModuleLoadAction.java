/*
 * Kotlin Function0 that, when invoked, opens a URL in a module activity through
 * UrlRouter.confirmCredentialThenOpen.
 */
package app.navigation;

import kotlin.jvm.functions.Function0;

import welbemex.kurogo.activity.ModuleActivity;

public final class ModuleLoadAction implements Function0 {
    public final ModuleActivity activity;
    public final String url;

    public ModuleLoadAction(ModuleActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public Object invoke() {
        // Whatever the router returns becomes the value of invoke, so callers see its result
        // unchanged.
        return UrlRouter.confirmCredentialThenOpen(activity, url);
    }
}
