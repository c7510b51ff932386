package app.menu;

import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;

/**
 * One row of a drawer menu. The tag is the URL the row opens; NavMenuAdapter puts it on the row
 * view and ToolbarHost.getMenuTagKgoUrl reads it back.
 */
public class NavMenuItem {
    /**
     * Title and subtitle are kept as sent; Menu.fromJson gives null for a missing key.
     */
    public final String title;
    public final String subtitle;
    /**
     * The icon image's URL, or null for a row without an icon.
     */
    public final KgoUrl icon;
    public final KgoUrlAlias tag;
    private final String accessibilityLabel;

    public NavMenuItem(String title, String subtitle, String url, String iconUrl, String accessibilityLabel) {
        this.title = title;
        this.subtitle = subtitle;
        // The row's URL is parsed once, here, and the result is reused whenever the row is opened.
        this.tag = KgoUrlCreator.INSTANCE.create(url);
        this.icon = KgoUrlCreator.INSTANCE.create(iconUrl);
        this.accessibilityLabel = accessibilityLabel;
    }

    /**
     * The item's accessibility label, or null when the server gave none.
     */
    public String getContentDescription() {
        return accessibilityLabel;
    }
}
