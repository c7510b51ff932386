package app.core.navigation.model;

import com.fasterxml.jackson.databind.JsonNode;

import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;

/**
 * The page a navigation group leads to: a page whose X-Kurogo-Page-NavGroup header names the
 * group goes back to it. Read from {"id": str, "title": str, "url": str}.
 */
public class NavigationGroupLink {
    public String id;
    public KgoUrlAlias url;

    /**
     * groupNode must not be null, because get is called on it directly.
     */
    public static NavigationGroupLink fromJson(JsonNode groupNode) {
        NavigationGroupLink group = new NavigationGroupLink();
        // A missing or JSON null id or url leaves that field null.
        JsonNode id = groupNode.get("id");
        if (id != null && !id.isNull()) {
            group.id = id.asText();
        }
        JsonNode url = groupNode.get("url");
        if (url != null && !url.isNull()) {
            // The URL text is turned into a KgoUrlAlias once, here.
            group.url = KgoUrlCreator.INSTANCE.create(url.asText());
        }
        return group;
    }
}
