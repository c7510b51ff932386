package app.navigation.parsing;

import com.fasterxml.jackson.databind.JsonNode;

import app.auth.SiteConfigRequest;
import app.core.navigation.model.Menu;
import h.a.site.Site;

/**
 * Reads the navigation.json response of the current navigation API: {"navigation": Menu,
 * "user": Menu, "navigationGroupLinks": {id: Group}, "siteHomeHasNavigationBar": bool}.
 */
public class NavigationParser {

    /**
     * Hands the menus, the navigation group links and the home navigation bar flag to Site. The
     * menus are kept in memory only; the group links and the flag are stored as Site reads them
     * back.
     * @return whether the response was read.
     */
    public static boolean parse(JsonNode response) {
        if (response == null) {
            return false;
        }

        Menu navigationMenu = Menu.fromJson(response.get("navigation"));
        // A missing or non-object menu leaves Site's current menu as it was.
        if (navigationMenu != null) {
            Site.setNavigationMenu(navigationMenu);
        }

        Menu userMenu = Menu.fromJson(response.get("user"));
        if (userMenu != null) {
            Site.setUserMenu(userMenu);
        }

        JsonNode navigationGroupLinksJson = response.get("navigationGroupLinks");
        if (navigationGroupLinksJson != null && navigationGroupLinksJson.isObject()) {
            // Site gets both the parsed links and the raw JSON; only the raw form is stored.
            Site.setNavigationGroupLinks(SiteConfigRequest.parseNavigationGroups(navigationGroupLinksJson));
            Site.saveNavigationGroupLinks(navigationGroupLinksJson);
        }

        JsonNode siteHomeHasNavBarJson = response.get("siteHomeHasNavigationBar");
        if (siteHomeHasNavBarJson != null && !siteHomeHasNavBarJson.isNull()) {
            // The flag is passed as text, e.g. JSON true gives "true".
            Site.setSiteHomeHasNavigation(siteHomeHasNavBarJson.asText());
        }
        // True for any non-null response, even one with none of these keys.
        return true;
    }
}
