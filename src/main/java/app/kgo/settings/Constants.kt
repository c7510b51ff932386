package app.kgo.settings

/**
 * The value is a whole key=value query pair, so it can be appended to a URL as it stands.
 */
object Constants {
    /** A URL carrying this asks for the login in the app's own web view (not in a browser tab). */
    const val PLAIN_URL_NO_TABS = "_kgologin_native_browser_context=internal"
}
