package app.settings;

import welbemex.kurogo.application.KurogoApplication;

public final class AppSupplier implements g.o.b.a<Object> {

    public final KurogoApplication app;

    public AppSupplier(KurogoApplication app) {
        this.app = app;
    }

    @Override
    public Object invoke() {
        // Returns the component at call time, not at construction.
        return app.component;
    }
}
