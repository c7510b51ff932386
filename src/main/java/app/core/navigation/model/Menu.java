package app.core.navigation.model;

import com.fasterxml.jackson.databind.JsonNode;

import app.menu.NavMenuItem;
import app.menu.NavMenuSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A drawer menu (the site's navigation menu or its user menu): sections of items, in the order
 * the server gave them.
 */
public class Menu {

    private final List<NavMenuSection> sections;

    public Menu(List<NavMenuSection> sections) {
        // The list is wrapped, not copied, so callers of getSections cannot change it.
        this.sections = Collections.unmodifiableList(sections);
    }

    public List<NavMenuSection> getSections() {
        return sections;
    }

    /**
     * Reads a menu as the server sends it and as it is stored:
     * {"sections": [{"title": str|null, "items": [{"title", "subtitle"?, "url", "icon"?,
     * "accessibilityLabel"?}]}]}. A missing sections list gives an empty menu; anything but an
     * object gives null.
     */
    public static Menu fromJson(JsonNode menuNode) {
        // A JSON null, array or missing node gives null, so callers can tell "no menu" from an
        // empty menu.
        if (menuNode == null || !menuNode.isObject()) {
            return null;
        }
        List<NavMenuSection> sections = new ArrayList<>();
        // path() gives a missing node for an absent key, and iterating it yields nothing, so the
        // menu has no sections.
        for (JsonNode sectionNode : menuNode.path("sections")) {
            List<NavMenuItem> items = new ArrayList<>();
            for (JsonNode itemNode : sectionNode.path("items")) {
                // Non-object entries are skipped. A section whose items are all skipped is still
                // added, with an empty list.
                if (itemNode.isObject()) {
                    items.add(new NavMenuItem(text(itemNode, "title"), text(itemNode, "subtitle"),
                            text(itemNode, "url"), text(itemNode, "icon"), text(itemNode, "accessibilityLabel")));
                }
            }
            sections.add(new NavMenuSection(text(sectionNode, "title"), items));
        }
        return new Menu(sections);
    }

    // A missing or JSON null key gives null.
    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return (value == null || value.isNull()) ? null : value.asText();
    }
}
