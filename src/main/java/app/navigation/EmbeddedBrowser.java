package app.navigation;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import app.R;
import app.util.AlertFactory;
import h.a.site.Site;
import h.a.site.Theme;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Opens a page in a browser tab embedded over the app (Custom Tabs), for links with
 * _kgourl_nativebrowser=external_embedded. The tab's toolbar takes the site theme's background
 * colour and shows the page title; closing the tab returns to the app's page.
 */
public class EmbeddedBrowser {
    public static final String TAG = EmbeddedBrowser.class.getSimpleName();

    public final String url;

    public EmbeddedBrowser(ModuleActivity activity, String url) {
        // The URL is kept on the object even when the launch fails.
        this.url = url;
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        Theme theme = Site.getSiteTheme();
        // Without a site theme, the tab keeps the browser's default toolbar colour.
        if (theme != null) {
            builder.setToolbarColor(theme.backgroundColor);
        }
        builder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = builder.build();
        try {
            // launchUrl starts an activity, so with no app able to view the URL it throws
            // ActivityNotFoundException.
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            // no browser on the device can show the page
            Log.w(TAG, "No browser for embedded URL: " + url);
            // The user sees a short toast and stays on the current page; nothing else happens.
            AlertFactory.showToast(activity.getString(R.string.unsupported_scheme_error_description),
                    Toast.LENGTH_SHORT);
        }
    }
}
