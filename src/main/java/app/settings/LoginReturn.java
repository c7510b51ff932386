package app.settings;

/**
 * A class holding the necessary data to support returning to the app after a browser-based login process.
 */
public class LoginReturn {
    /**
     * The URI scheme is the package name, so it matches whatever the app's package is.
     */
    public static final String loginReturnUri = KurogoSettings.getPackageName() + "://kgologin_return";
}
