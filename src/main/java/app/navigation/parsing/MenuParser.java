package app.navigation.parsing;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.core.navigation.model.Menu;
import h.a.site.Site;

/**
 * Reads the legacy menus.json response: {"navigation": Menu} and/or {"user": Menu}.
 */
public class MenuParser {
    private static final String TAG = MenuParser.class.getSimpleName();

    /**
     * Hands each menu found to Site and stores it as {apiHash: menu} under "NavigationMenu" or
     * "UserMenu", the form Site.getNavigationMenu and Site.getUserMenu read back.
     * @return whether the response held a menu.
     */
    public static boolean parse(JsonNode response) {
        if (response == null) {
            return false;
        }
        boolean parsed = false;

        JsonNode navigationNode = response.get("navigation");
        // A missing or non-object node gives null here, so that menu is skipped and nothing is
        // stored for it.
        Menu navigationMenu = Menu.fromJson(navigationNode);
        if (navigationMenu != null) {
            // The raw node is stored, not the Menu, so the stored form is exactly what fromJson
            // reads back.
            save("NavigationMenu", Site.navigationMenuApiHash, navigationNode);
            Site.setNavigationMenu(navigationMenu);
            // One menu is enough to return true; the other one may be absent.
            parsed = true;
        }

        JsonNode userNode = response.get("user");
        Menu userMenu = Menu.fromJson(userNode);
        if (userMenu != null) {
            save("UserMenu", Site.userMenuApiHash, userNode);
            Site.setUserMenu(userMenu);
            parsed = true;
        }
        return parsed;
    }

    // Stored only under a known hash; a later hash change drops it and fetches the menu again.
    private static void save(String key, String apiHash, JsonNode menuNode) {
        if (apiHash != null) {
            try {
                ObjectNode rootNode = new ObjectMapper().createObjectNode();
                // e.g. hash "abc" and menu {...} are stored as {"abc": {...}}.
                rootNode.set(apiHash, menuNode);
                Site.putPreference(key, rootNode.toString());
            } catch (Exception e) {
                // A storing failure is only logged, so the menu is still handed to Site and parse
                // still reports it.
                Log.e(TAG, "Error saving " + key + ": " + e.toString());
            }
        }
    }
}
