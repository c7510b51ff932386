/*
 * Fetches the site configuration, adding the location tracker's parameters when it has any, and
 * applies the reply. The theme is parsed, set, saved and applied. When legacy navigation is in
 * use, the navigation group links and the home navigation bar flag are stored as well.
 */
package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import app.core.navigation.model.NavigationGroupLink;

import app.settings.KurogoSettings;

import h.a.site.LocationTracker;
import h.a.site.Site;
import h.a.site.Theme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SiteConfigRequest extends ServerRequest {
    public SiteConfigRequest() {
        super("kurogo", "siteconfig");
        if(LocationTracker.getInstance().getParams() != null){
            setParams(LocationTracker.getInstance().getParams());
        }
    }

    /**
     * Try to parse the json response
     * @param jsonResponse The json object to parse for data.
     * @return Whether the jsonResponse was parsed successfully or not.
     */
    @Override
    public boolean handle(JsonNode jsonResponse) {
        // Any non-null reply returns true, even when none of the expected keys is present; missing
        // or null keys are simply skipped.
        if (jsonResponse != null) {
            JsonNode themeJson = jsonResponse.get("theme");
            if (themeJson != null && !themeJson.isNull()) {
                Theme theme = new Theme();
                theme.parse(themeJson);
                Site.setSiteTheme(theme);
                Site.saveSiteTheme(themeJson);
                theme.apply();
            }

            // With the newer navigation these two keys are ignored, even if the reply contains
            // them.
            if (KurogoSettings.usesLegacyNavigation()) {
                JsonNode navigationGroupLinksJson = jsonResponse.get("navigationGroupLinks");
                if (navigationGroupLinksJson != null && !navigationGroupLinksJson.isNull()) {
                    Site.setNavigationGroupLinks(parseNavigationGroups(navigationGroupLinksJson));
                    Site.saveNavigationGroupLinks(navigationGroupLinksJson);
                }

                JsonNode siteHomeHasNavBarJson = jsonResponse.get("siteHomeHasNavigationBar");
                if (siteHomeHasNavBarJson != null && !siteHomeHasNavBarJson.isNull()) {
                    Site.setSiteHomeHasNavigation(siteHomeHasNavBarJson.asText());
                }
            }

            return true;
        }
        return false;
    }


    /**
     * Turns each field of a JSON object into a group keyed by the field name, which also
     * overwrites the group's id; for example {"main": {...}} gives one entry, main. Null values
     * are skipped, and a node that isn't an object has no fields, which gives an empty map.
     */
    public static Map<String, NavigationGroupLink> parseNavigationGroups(JsonNode navigationGroupLinksJsonObject)  {
        Map<String, NavigationGroupLink> groups = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> iter = navigationGroupLinksJsonObject.fields();
        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> entry = iter.next();
            if(entry.getKey() != null && entry.getValue() != null && !entry.getValue().isNull()) {
                NavigationGroupLink group = NavigationGroupLink.fromJson(entry.getValue());
                group.id = entry.getKey();
                groups.put(group.id, group);
            }
        }
        return groups;
    }
}
