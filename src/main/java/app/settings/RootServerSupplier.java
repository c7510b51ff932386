package app.settings;

import h.a.site.Site;

import kotlin.jvm.functions.Function0;

/**
 * A class to convert site base URL String reference to a lambda function.
 */
public final class RootServerSupplier implements Function0<String> {

    public static final RootServerSupplier instance = new RootServerSupplier();

    @Override
    public String invoke() {
        return Site.baseUrl;
    }
}
