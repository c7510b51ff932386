package app.menu;

import java.util.Collections;
import java.util.List;

/**
 * One section of a drawer menu; a null title means no heading row.
 */
public class NavMenuSection {
    public final String title;
    public final List<NavMenuItem> items;

    public NavMenuSection(String title, List<NavMenuItem> items) {
        this.title = title;
        // Wrapped, not copied, so holders of the section cannot change its items.
        this.items = Collections.unmodifiableList(items);
    }
}
