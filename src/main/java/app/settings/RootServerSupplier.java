package app.settings;

import h.a.site.Site;

/**
 * A class to convert site base URL String reference to a lambda function.
 */
public final class RootServerSupplier implements g.o.b.a<String> {

    public static final RootServerSupplier instance = new RootServerSupplier();

    @Override
    public String invoke() {
        return Site.baseUrl;
    }
}
