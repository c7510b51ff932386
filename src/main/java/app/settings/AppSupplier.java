/*
 * Wraps the application instance in a no-argument Kotlin function that returns it on every call.
 */
package app.settings;

import kotlin.jvm.functions.Function0;

import welbemex.kurogo.application.KurogoApplication;

public final class AppSupplier implements Function0<Object> {

    public final KurogoApplication app;

    public AppSupplier(KurogoApplication app) {
        this.app = app;
    }

    @Override
    public Object invoke() {
        // The application is the app's component.
        return app;
    }
}
