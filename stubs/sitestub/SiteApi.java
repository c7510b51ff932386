/*
 * Answers each API call by choosing a case from the section and name: "kurogo" calls are keyed by
 * name alone, and any other section by "messaging/" plus the name. A site whose data has a "down"
 * object gets error 5 for every call, and an unknown key gets status 404 with error 4. Each
 * handler fills the response or returns an error, and only one of the two carries content in the
 * envelope. The state values are recomputed from the menus, site config, site.json text and unread
 * count on every call.
 */
package sitestub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The JSON API of the stand-in site: {site}/kurogo/{name}.json and {site}/{messagingModule}/
 * register.json and unregister.json, each answered in the envelope
 * {response, error, stateHash, deployHash, navigationMenuAPIHash, userMenuAPIHash,
 * siteConfigAPIHash, unreadMessageCount}.
 */
final class SiteApi {
    private SiteApi() {
    }

    static void answer(SiteServer server, SiteServer.Call c, String section, String name) throws IOException {
        SiteData data = server.data;
        ObjectNode response = SiteData.JSON.createObjectNode();
        ObjectNode error = null;
        SiteData.Login login;
        int status = 200;
        // a site marked down in its data answers every API call with its own error text
        JsonNode down = c.site.path("down");
        switch (down.isObject() ? "down" : section.equals("kurogo") ? name : "messaging/" + name) {
            case "down":
                error = error(5, down.path("title").asText(), down.path("message").asText());
                break;
            case "hello":
                error = hello(c, response);
                break;
            case "sites":
                sites(c, response);
                break;
            case "siteconfig":
                response.setAll(siteConfig(c));
                break;
            case "navigation":
                response.setAll(siteConfig(c));
                response.remove("theme");
                response.set("navigation", menu(c, "navigation"));
                response.set("user", menu(c, "user"));
                break;
            case "menus":
                if (!c.param("menu").equals("user")) {
                    response.set("navigation", menu(c, "navigation"));
                }
                if (!c.param("menu").equals("navigation")) {
                    response.set("user", menu(c, "user"));
                }
                break;
            case "locatesite":
                error = locateSite(c, response);
                break;
            case "outbound_link":
                error = outboundLink(c, response);
                break;
            case "loginreturn":
                login = data.login(c.param("login"));
                if (login == null) {
                    login = c.login;
                }
                if (c.param("action").equals("logout")) {
                    logoutResult(c, response, login == null || !login.active);
                } else {
                    // a login made in a browser tab: the app's own client gets a session of it here
                    if (login != null && login.active && login.site.equals(c.siteId) && c.login != login) {
                        server.setSessionCookie(c, data.newSession(login));
                        c.login = login;
                    }
                    loginResult(c, response, login);
                }
                break;
            case "logintoken":
                login = data.loginByToken(c.param("token"), false);
                if (login != null && login.active && login.site.equals(c.siteId)) {
                    server.setSessionCookie(c, data.newSession(login));
                    c.login = login;
                    loginResult(c, response, login);
                } else {
                    loginResult(c, response, null);
                }
                break;
            case "logout":
                login = data.loginByToken(c.param("token"), true);
                if (login != null && login.site.equals(c.siteId)) {
                    data.end(login);
                    server.clearSessionCookie(c);
                    c.login = null;
                }
                logoutResult(c, response, login != null);
                break;
            case "messaging/register":
                error = register(c, response);
                break;
            case "messaging/unregister":
                error = unregister(c, response);
                break;
            default:
                status = 404;
                error = error(4, "Not found", "There is no API " + section + "/" + name + ".json");
        }
        ObjectNode root = SiteData.JSON.createObjectNode();
        root.set("response", error == null ? response : NullNode.getInstance());
        root.set("error", error == null ? NullNode.getInstance() : error);
        root.setAll(state(c));
        SiteServer.send(c.exchange, status, "application/json; charset=utf-8",
                SiteData.JSON.writeValueAsString(root).getBytes(StandardCharsets.UTF_8));
    }

    /** The six state values of the envelope, each computed from what it stands for. */
    static ObjectNode state(SiteServer.Call c) throws IOException {
        String navigation = SiteData.hash(menu(c, "navigation").toString());
        String user = SiteData.hash(menu(c, "user").toString());
        String siteConfig = SiteData.hash(siteConfig(c).toString());
        String deploy = SiteData.hash(c.data.text(c.siteId + "/site.json"));
        int unread = c.unread();
        ObjectNode state = SiteData.JSON.createObjectNode();
        state.put("stateHash", SiteData.hash(deploy + navigation + user + siteConfig + unread));
        state.put("deployHash", deploy);
        state.put("navigationMenuAPIHash", navigation);
        state.put("userMenuAPIHash", user);
        state.put("siteConfigAPIHash", siteConfig);
        state.put("unreadMessageCount", unread);
        return state;
    }

    private static ObjectNode hello(SiteServer.Call c, ObjectNode r) throws IOException {
        JsonNode site = c.site;
        if (site.path("requiresLocation").asBoolean() && location(c) == null) {
            return error(9, "Location required", site.path("title").asText() + " needs the device's location.");
        }
        r.put("version", site.path("version").asText());
        r.put("title", site.path("title").asText());
        r.put("appURL", c.app);
        r.put("rootURL", c.base);
        r.put("homeURL", c.home());
        r.put("authority", c.authority);
        r.put("authfailedURL", c.base + "/authfailed");
        ArrayNode modules = r.putArray("modules");
        Set<String> ids = new LinkedHashSet<>();
        for (JsonNode page : site.path("pages")) {
            ids.add(page.path("module").asText());
        }
        ids.remove(site.path("messagingModule").asText());
        for (String id : ids) {
            modules.addObject().put("id", id).put("parentId", id);
        }
        modules.addObject().put("id", site.path("messagingModule").asText()).put("parentId", "kurogo_messaging");
        r.set("capabilities", site.path("capabilities"));
        String device = c.header("X-Kurogo-Device");
        if (device == null || device.isEmpty()) {
            device = "android-" + SiteData.hash(c.header("User-Agent") + "|" + c.siteId);
        }
        c.exchange.getResponseHeaders().set("X-Kurogo-Device", device);
        return null;
    }

    private static void sites(SiteServer.Call c, ObjectNode r) throws IOException {
        ObjectNode sites = r.putObject("sites");
        for (String id : c.data.siteIds()) {
            ObjectNode site = c.data.site(id);
            if (site != null) {
                sites.putObject(id)
                        .put("id", id)
                        .put("title", site.path("title").asText())
                        .put("rootURL", c.app + "/" + id)
                        .put("homeURL", c.app + "/" + id + "/" + site.path("homePage").asText("home"))
                        .put("requiresLocation", site.path("requiresLocation").asBoolean())
                        .put("latitude", site.path("latitude").asDouble())
                        .put("longitude", site.path("longitude").asDouble());
            }
        }
    }

    static ObjectNode siteConfig(SiteServer.Call c) throws IOException {
        ObjectNode config = SiteData.JSON.createObjectNode();
        config.set("theme", c.site.path("theme"));
        ObjectNode groups = (ObjectNode) SiteData.fill(c.site.path("navigationGroupLinks"), c.vars());
        groups.properties().forEach(group -> ((ObjectNode) group.getValue()).put("id", group.getKey()));
        config.set("navigationGroupLinks", groups);
        config.put("siteHomeHasNavigationBar", c.site.path("siteHomeHasNavigationBar").asBoolean());
        return config;
    }

    /** The navigation menu, or the user menu as the session's user (or no user) sees it. */
    static ObjectNode menu(SiteServer.Call c, String which) throws IOException {
        JsonNode sections = which.equals("navigation")
                ? c.site.path("navigation")
                : c.site.path("userMenu").path(c.login == null ? "signedOut" : "signedIn");
        ObjectNode menu = SiteData.JSON.createObjectNode();
        menu.set("sections", SiteData.fill(sections, c.vars()));
        return menu;
    }

    private static ObjectNode locateSite(SiteServer.Call c, ObjectNode r) throws IOException {
        double[] here = location(c);
        if (here == null) {
            return error(9, "Location required", "Send lat and lon to find the nearest site.");
        }
        String nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (String id : c.data.siteIds()) {
            JsonNode site = c.data.site(id);
            double km = distanceKm(here[0], here[1], site.path("latitude").asDouble(), site.path("longitude").asDouble());
            if (km < nearestKm) {
                nearest = id;
                nearestKm = km;
            }
        }
        String title = c.data.site(nearest).path("title").asText();
        String km = String.format(Locale.ROOT, "%.1f", nearestKm);
        r.put("site", nearest);
        r.put("title", title);
        r.put("rootURL", c.app + "/" + nearest);
        r.put("distance", Math.round(nearestKm * 10) / 10.0);
        r.put("summary", "The nearest site is " + title + ", " + km + " km away.");
        if (!nearest.equals(c.siteId) && !c.param("keepSite").equals(c.siteId)) {
            String current = c.site.path("title").asText();
            ObjectNode prompt = r.putObject("prompt");
            prompt.put("title", "Switch to " + title + "?");
            prompt.put("message", "You are " + km + " km from " + title + ". Show " + title + " instead of " + current + "?");
            prompt.put("confirmButtonTitle", "Switch");
            prompt.put("confirmButtonWebURL", c.app + "/" + nearest + "?_kgourl_siteswitch=" + nearest + "&_kgourl_type=site");
            prompt.put("cancelButtonTitle", "Stay");
            prompt.put("cancelButtonURL", c.base + "/kurogo/hello.json?lat=" + here[0] + "&lon=" + here[1]
                    + "&keepSite=" + c.siteId);
        }
        return null;
    }

    private static ObjectNode outboundLink(SiteServer.Call c, ObjectNode r) {
        if (c.param("url").isEmpty()) {
            return error(1, "Missing parameter", "url is required");
        }
        Map<String, String> link = new LinkedHashMap<>();
        link.put("site", c.siteId);
        for (String key : new String[] {"module", "command", "url", "text", "area"}) {
            link.put(key, c.param(key));
        }
        synchronized (c.data) {
            c.data.outboundLinks.add(link);
            r.put("recorded", c.data.outboundLinks.size());
        }
        return null;
    }

    private static ObjectNode register(SiteServer.Call c, ObjectNode r) throws IOException {
        String token = c.param("device_token");
        String appId = c.param("app_id");
        if (token.isEmpty() || appId.isEmpty()) {
            return error(1, "Missing parameter", "device_token and app_id are required");
        }
        String deviceId = c.param("device_id");
        if (deviceId.isEmpty() || !c.param("pass_key").equals(passKey(c, deviceId))) {
            deviceId = "android-" + SiteData.hash(c.siteId + "|" + appId + "|" + token);
        }
        synchronized (c.data) {
            c.data.devices.put(deviceId, token);
        }
        r.put("device_id", deviceId);
        r.put("pass_key", passKey(c, deviceId));
        return null;
    }

    private static ObjectNode unregister(SiteServer.Call c, ObjectNode r) throws IOException {
        String deviceId = c.param("device_id");
        synchronized (c.data) {
            if (c.data.devices.containsKey(deviceId) && c.param("pass_key").equals(passKey(c, deviceId))) {
                c.data.devices.remove(deviceId);
                return null;
            }
        }
        return error(2, "Unknown device", "No device is registered with this device_id and pass_key");
    }

    private static String passKey(SiteServer.Call c, String deviceId) throws IOException {
        return SiteData.hash(c.data.secret() + "|" + c.siteId + "|" + deviceId);
    }

    /** The result of a sign-in as the app's LoginResult reads it (README-site.md). */
    private static void loginResult(SiteServer.Call c, ObjectNode r, SiteData.Login login) throws IOException {
        boolean success = login != null && login.active && login.site.equals(c.siteId);
        String target = c.param("_kgologin_from_url");
        if (target.isEmpty()) {
            target = c.param("_kgologin_referer_url");
        }
        r.put("action", "login");
        r.put("success", success);
        r.put("authority", c.authority);
        r.put("returnURL", !success ? c.base + "/authfailed" : target.isEmpty() ? c.home() : target);
        r.put("tokenAPI", success ? c.base + "/kurogo/logintoken.json?token=" + login.loginToken : null);
        r.put("logoutTokenURL", success ? c.base + "/kurogo/logout.json?token=" + login.logoutToken : null);
        r.put("appLockTimeout", success ? c.data.user(login.user).path("appLockTimeout").asLong() : 0);
        r.putArray("flags");
    }

    private static void logoutResult(SiteServer.Call c, ObjectNode r, boolean success) {
        r.put("action", "logout");
        r.put("success", success);
        r.put("authority", c.authority);
        r.put("returnURL", c.home());
        r.putNull("tokenAPI");
        r.putNull("logoutTokenURL");
        r.put("appLockTimeout", 0);
        r.putArray("flags").add("clearSessionData");
    }

    /** The lat and lon parameters (decimal degrees), or null when either is missing or bad. */
    private static double[] location(SiteServer.Call c) {
        try {
            return new double[] {Double.parseDouble(c.param("lat")), Double.parseDouble(c.param("lon"))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance (haversine). */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static ObjectNode error(int code, String title, String message) {
        ObjectNode error = SiteData.JSON.createObjectNode();
        error.put("code", code);
        error.put("title", title);
        error.put("message", message);
        error.putNull("data");
        return error;
    }
}
