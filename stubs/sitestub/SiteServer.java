// A stand-in for the site server that the app talks to (its kurogo/*.json API, its pages, its
// login pages and push registration), which cannot be had. It serves a small site of its own
// from the data files in the folder named by the system property site.data (default stubs/site,
// relative to the working directory) and computes every answer from that data and the request.
// It listens on 127.0.0.1 only. stubs/README-site.md describes what it serves.
package sitestub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in site server: start(port) in tests (port 0 picks a free port), main() from the
 * command line with -Dsite.port (default 8642).
 */
public final class SiteServer {
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    final SiteData data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private SiteServer(HttpServer server, SiteData data) {
        this.server = server;
        this.data = data;
    }

    public static SiteServer start(int port) throws IOException {
        SiteData data = new SiteData(Paths.get(System.getProperty("site.data", "stubs/site")));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        SiteServer siteServer = new SiteServer(http, data);
        http.createContext("/", siteServer::handle);
        http.setExecutor(siteServer.executor);
        http.start();
        return siteServer;
    }

    /** Stops after the requests in progress have been answered (at most a second). */
    public void stop() {
        server.stop(1);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The outbound links reported so far (site, module, command, url, text, area). */
    public List<Map<String, String>> outboundLinks() {
        synchronized (data) {
            return new ArrayList<>(data.outboundLinks);
        }
    }

    private final List<String> requests = new ArrayList<>();

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        synchronized (data) {
            return new ArrayList<>(requests);
        }
    }

    /** The registered push devices: device id to device token. */
    public Map<String, String> devices() {
        synchronized (data) {
            return new LinkedHashMap<>(data.devices);
        }
    }

    public static void main(String[] args) throws IOException {
        SiteServer server = start(Integer.getInteger("site.port", 8642));
        System.out.println("Site stand-in serving http://127.0.0.1:" + server.port() + "/ from " + server.data.dir);
        // the server's own threads keep the process running
    }

    /** One request, with what the answers are computed from. */
    static final class Call {
        final HttpExchange exchange;
        final SiteData data;
        final int port;
        final List<String> path = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final String app;
        final String siteId;
        final ObjectNode site;
        final String base;
        final String outside;
        final String authority;
        SiteData.Login login;

        Call(HttpExchange exchange, SiteData data, int port) throws IOException {
            this.exchange = exchange;
            this.data = data;
            this.port = port;
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment));
                }
            }
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            if (isPost()) {
                parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            String host = header("Host");
            app = "http://" + (host != null ? host : "127.0.0.1:" + port);
            siteId = path.isEmpty() ? "" : path.get(0);
            site = path.isEmpty() ? null : data.site(siteId);
            base = app + "/" + siteId;
            outside = "http://localhost:" + port + "/outside";
            authority = site == null ? "" : site.path("authority").asText(siteId);
            login = site == null ? null : data.session(cookie("kgosession"), siteId);
        }

        String param(String name) {
            return params.getOrDefault(name, "");
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String cookie(String name) {
            String cookies = header("Cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name)) {
                        return pair[1];
                    }
                }
            }
            return null;
        }

        boolean isPost() {
            return exchange.getRequestMethod().equals("POST");
        }

        /** The URL of this request as the client asked for it. */
        String url() {
            String query = exchange.getRequestURI().getRawQuery();
            return app + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        }

        String home() {
            return base + "/" + site.path("homePage").asText("home");
        }

        JsonNode user() throws IOException {
            return login == null ? null : data.user(login.user);
        }

        int unread() throws IOException {
            JsonNode user = user();
            return user == null ? 0 : data.unread(user);
        }

        /** The placeholders that data files and templates may use. */
        Map<String, String> vars() throws IOException {
            JsonNode user = user();
            Map<String, String> vars = new HashMap<>();
            vars.put("app", app);
            vars.put("base", base);
            vars.put("outside", outside);
            vars.put("port", String.valueOf(port));
            vars.put("site", siteId);
            vars.put("siteTitle", site == null ? "" : escape(site.path("title").asText()));
            vars.put("authority", authority);
            vars.put("user", user == null ? "" : escape(user.path("name").asText()));
            vars.put("displayName", user == null ? "" : escape(user.path("displayName").asText()));
            vars.put("userLine", user == null ? "Not signed in" : "Signed in as " + escape(user.path("displayName").asText()));
            vars.put("unread", String.valueOf(unread()));
            return vars;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        synchronized (data) {
            requests.add(exchange.getRequestURI().getPath());
        }
        try {
            route(new Call(exchange, data, port()));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain; charset=utf-8", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
    }

    private void route(Call c) throws IOException {
        List<String> path = c.path;
        if (path.isEmpty()) {
            redirect(c, c.app + "/" + data.siteIds().get(0) + "/");
            return;
        }
        if (path.get(0).equals("outside")) {
            outside(c);
            return;
        }
        if (c.site == null) {
            notFound(c);
            return;
        }
        String first = path.size() > 1 ? path.get(1) : c.site.path("homePage").asText("home");
        if (path.size() == 3 && path.get(2).endsWith(".json")
                && (first.equals("kurogo") || first.equals(c.site.path("messagingModule").asText()))) {
            String name = path.get(2).substring(0, path.get(2).length() - ".json".length());
            SiteApi.answer(this, c, first, name);
        } else if (first.equals("files")) {
            file(c);
        } else if (path.size() > 2) {
            notFound(c);
        } else if (first.equals("login")) {
            login(c);
        } else if (first.equals("logout")) {
            logout(c);
        } else {
            page(c, first);
        }
    }

    private void page(Call c, String name) throws IOException {
        JsonNode down = c.site.path("down");
        if (down.isObject()) {
            // a site marked down in its data: every page says so
            send(c.exchange, 503, "text/html; charset=utf-8", ("<html><head><title>" + escape(down.path("title").asText())
                    + "</title></head><body><h1>" + escape(down.path("title").asText()) + "</h1><p>"
                    + escape(down.path("message").asText()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonNode page = c.site.path("pages").get(name);
        if (page == null) {
            JsonNode target = c.site.path("redirects").get(name);
            if (target != null) {
                redirect(c, SiteData.fill(target.asText(), c.vars()));
            } else {
                notFound(c);
            }
            return;
        }
        if (page.path("login").asBoolean() && c.login == null) {
            redirect(c, loginUrl(c, c.url()));
            return;
        }
        String authUser = "";
        String auth = page.path("auth").asText();
        if (!auth.isEmpty()) {
            String realm = page.path("realm").asText(c.site.path("title").asText());
            authUser = auth.equals("digest") ? digestUser(c, realm) : basicUser(c);
            if (authUser == null) {
                challenge(c, auth, realm);
                return;
            }
        }
        String template = data.text(c.siteId + "/pages/" + name + ".html");
        Map<String, String> vars = c.vars();
        vars.put("authUser", escape(authUser));
        vars.put("visits", String.valueOf(data.visit(c.siteId + "/" + name)));
        // what a page's form sent, for pages that show it back
        vars.put("method", c.exchange.getRequestMethod());
        vars.put("comment", escape(c.param("comment")));
        SiteApi.state(c).properties().forEach(e -> vars.put(e.getKey(), e.getValue().asText()));
        if (template != null && template.contains("{{messages}}") && c.user() != null) {
            StringBuilder items = new StringBuilder();
            for (JsonNode message : data.showMessages(c.user())) {
                items.append("<li><b>").append(escape(message.path("title").asText())).append("</b> ")
                        .append(escape(message.path("body").asText())).append("</li>\n");
            }
            vars.put("messages", items.toString());
        }
        render(c, page, name, template == null ? "" : template, vars);
    }

    /** Sends a page of the site in the layout, with its X-Kurogo-Page-* options and an ETag. */
    private void render(Call c, JsonNode page, String name, String template, Map<String, String> vars) throws IOException {
        String title = page.path("title").asText(name);
        vars.put("title", escape(title));
        vars.put("content", SiteData.fill(template, vars));
        String body = SiteData.fill(data.text("templates/layout.html"), vars);

        Headers headers = c.exchange.getResponseHeaders();
        headers.set("X-Kurogo-Page-OptionsEnabled", String.valueOf(page.path("options").asBoolean(true)));
        headers.set("X-Kurogo-Page-PullToRefresh", String.valueOf(page.path("pullToRefresh").asBoolean(false)));
        headers.set("X-Kurogo-Page-Title", title);
        headers.set("X-Kurogo-Page-NavGroup", page.path("navGroup").asText(""));
        headers.set("X-Kurogo-Page-Module", page.path("module").asText(name));
        headers.set("X-Kurogo-Page-Command", page.path("command").asText("index"));
        // only pages that name it: "0" has the app offer a fresher copy found in the background with
        // its "updated" snackbar, "1" has it shown at once (as for pages without the header)
        if (page.has("autoRefreshStale")) {
            headers.set("X-Kurogo-Page-AutoRefreshStale", page.path("autoRefreshStale").asText());
        }
        // stale at once: every load asks again (If-None-Match), while the app's back navigation may
        // show its cached copy first and check for a fresher one in the background
        headers.set("Cache-Control", "max-age=0");
        String etag = "\"" + SiteData.hash(body) + "\"";
        headers.set("ETag", etag);
        if (etag.equals(c.header("If-None-Match"))) {
            c.exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(c.exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void outside(Call c) throws IOException {
        String name = c.path.size() > 1 ? c.path.get(1) : "news";
        String template = c.path.size() > 2 ? null : data.text("outside/" + name + ".html");
        if (template == null) {
            notFound(c);
            return;
        }
        Map<String, String> vars = new HashMap<>();
        vars.put("outside", c.outside);
        send(c.exchange, 200, "text/html; charset=utf-8", SiteData.fill(template, vars).getBytes(StandardCharsets.UTF_8));
    }

    private void file(Call c) throws IOException {
        String name = String.join("/", c.path.subList(1, c.path.size()));
        byte[] bytes = c.path.contains("..") ? null : data.bytes(name);
        if (bytes == null) {
            notFound(c);
            return;
        }
        String fileName = c.path.get(c.path.size() - 1);
        String type = "application/octet-stream";
        if (fileName.endsWith(".pdf")) {
            type = "application/pdf";
        } else if (fileName.endsWith(".ics")) {
            type = "text/calendar; charset=utf-8";
        } else if (fileName.endsWith(".png")) {
            type = "image/png";
        }
        if (!type.startsWith("image/")) {
            c.exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }
        send(c.exchange, 200, type, bytes);
    }

    /**
     * GET shows the sign-in form, keeping the _kgologin_* parameters; POST checks the user from
     * users.json, starts a session (cookie kgosession) and returns to the app's return URL.
     */
    private void login(Call c) throws IOException {
        String from = c.param("_kgologin_from_url");
        String returnTo = c.param("_kgologin_native_return_url");
        String error = "";
        if (c.isPost()) {
            JsonNode user = data.user(c.param("username"));
            if (user != null && user.path("password").asText().equals(c.param("password"))) {
                SiteData.Login login = data.newLogin(user.path("name").asText(), c.siteId);
                setSessionCookie(c, data.newSession(login));
                String success = from.isEmpty() ? c.home() : from;
                if (returnTo.isEmpty()) {
                    redirect(c, success);
                    return;
                }
                Map<String, String> result = new LinkedHashMap<>();
                result.put("_kgologin_action", "login");
                result.put("_kgologin_status", "1");
                result.put("_kgologin_authority", c.authority);
                result.put("_kgologin_return_api", c.base + "/kurogo/loginreturn.json?action=login&login=" + login.id);
                result.put("_kgologin_success_url", encode(success));
                result.put("_kgologin_failure_url", encode(c.base + "/authfailed"));
                if (!from.isEmpty()) {
                    result.put("_kgologin_from_url", encode(from));
                }
                if (!c.param("_kgologin_referer_url").isEmpty()) {
                    result.put("_kgologin_referer_url", encode(c.param("_kgologin_referer_url")));
                }
                redirect(c, withQuery(returnTo, result));
                return;
            }
            error = "Wrong user name or password.";
        }

        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> param : c.params.entrySet()) {
            if (param.getKey().startsWith("_kgologin_")) {
                hidden.append("<input type=\"hidden\" name=\"").append(escape(param.getKey()))
                        .append("\" value=\"").append(escape(param.getValue())).append("\">\n");
            }
        }
        String cancelUrl = c.home();
        if (!returnTo.isEmpty()) {
            Map<String, String> cancel = new LinkedHashMap<>();
            cancel.put("_kgologin_action", "cancel");
            cancel.put("_kgologin_status", "0");
            cancel.put("_kgologin_authority", c.authority);
            // back where the sign-in started (the from page itself would ask to sign in again)
            String referer = c.param("_kgologin_referer_url");
            cancel.put("_kgologin_failure_url", encode(referer.isEmpty() ? c.home() : referer));
            cancelUrl = withQuery(returnTo, cancel);
        }
        Map<String, String> vars = c.vars();
        vars.put("error", escape(error));
        vars.put("hidden", hidden.toString());
        vars.put("username", escape(c.param("username")));
        vars.put("cancelUrl", escape(cancelUrl));
        ObjectNode page = SiteData.JSON.createObjectNode();
        page.put("title", "Sign in to " + c.site.path("title").asText());
        page.put("module", "login");
        page.put("options", false);
        render(c, page, "login", data.text("templates/login.html"), vars);
    }

    /** Ends the session of the cookie, then returns to the app's return URL or the home page. */
    private void logout(Call c) throws IOException {
        String ended = "";
        if (c.login != null) {
            ended = c.login.id;
            data.end(c.login);
        }
        clearSessionCookie(c);
        String returnTo = c.param("_kgologin_native_return_url");
        if (returnTo.isEmpty()) {
            redirect(c, c.home());
            return;
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("_kgologin_action", "logout");
        result.put("_kgologin_status", "1");
        result.put("_kgologin_authority", c.authority);
        result.put("_kgologin_return_api", c.base + "/kurogo/loginreturn.json?action=logout&login=" + ended);
        result.put("_kgologin_success_url", encode(c.home()));
        redirect(c, withQuery(returnTo, result));
    }

    static String loginUrl(Call c, String from) {
        return c.base + "/login?_kgologin_action=login&_kgologin_native_browser_context=internal&_kgologin_authority="
                + encode(c.authority) + "&_kgologin_from_url=" + encode(from);
    }

    void setSessionCookie(Call c, String session) {
        c.exchange.getResponseHeaders().add("Set-Cookie", "kgosession=" + session + "; Path=/" + c.siteId + "; HttpOnly");
    }

    void clearSessionCookie(Call c) {
        c.exchange.getResponseHeaders().add("Set-Cookie", "kgosession=; Path=/" + c.siteId + "; Max-Age=0; HttpOnly");
    }

    private String basicUser(Call c) throws IOException {
        String header = c.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        JsonNode user = data.user(pair[0]);
        return user != null && pair.length == 2 && user.path("password").asText().equals(pair[1]) ? pair[0] : null;
    }

    private String digestUser(Call c, String realm) throws IOException {
        String header = c.header("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return null;
        }
        Map<String, String> p = new HashMap<>();
        Matcher matcher = DIGEST_PARAM.matcher(header.substring(7));
        while (matcher.find()) {
            p.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        JsonNode user = data.user(p.get("username"));
        String nonce = p.getOrDefault("nonce", "");
        if (user == null || !realm.equals(p.get("realm")) || !c.exchange.getRequestURI().toString().equals(p.get("uri"))
                || !(nonce.equals(nonce(realm, 0)) || nonce.equals(nonce(realm, 1)))) {
            return null;
        }
        String ha1 = SiteData.md5(p.get("username") + ":" + realm + ":" + user.path("password").asText());
        String ha2 = SiteData.md5(c.exchange.getRequestMethod() + ":" + p.get("uri"));
        String qop = p.get("qop");
        String expected = qop == null
                ? SiteData.md5(ha1 + ":" + nonce + ":" + ha2)
                : SiteData.md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        return expected.equals(p.get("response")) ? p.get("username") : null;
    }

    /** A digest nonce that changes every five minutes; age 1 is the one before. */
    private String nonce(String realm, int age) throws IOException {
        return SiteData.md5(data.secret() + ":" + realm + ":" + (System.currentTimeMillis() / 300000 - age));
    }

    private void challenge(Call c, String auth, String realm) throws IOException {
        String challenge = auth.equals("digest")
                ? "Digest realm=\"" + realm + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce(realm, 0)
                        + "\", opaque=\"" + SiteData.hash(realm) + "\""
                : "Basic realm=\"" + realm + "\"";
        c.exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
        send(c.exchange, 401, "text/html; charset=utf-8",
                "<html><body><p>Authentication required.</p></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private void notFound(Call c) throws IOException {
        send(c.exchange, 404, "text/html; charset=utf-8",
                ("<html><body><p>Not found: " + escape(c.exchange.getRequestURI().getPath()) + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private void redirect(Call c, String location) throws IOException {
        c.exchange.getResponseHeaders().set("Location", location);
        send(c.exchange, 302, "text/html; charset=utf-8",
                ("<html><body><p><a href=\"" + escape(location) + "\">Continue</a></p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Adds a query to a URL; for an intent: URL it goes before the #Intent part. */
    static String withQuery(String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(encode(param.getValue()));
        }
        int fragment = url.startsWith("intent:") ? url.indexOf('#') : -1;
        String head = fragment < 0 ? url : url.substring(0, fragment);
        String tail = fragment < 0 ? "" : url.substring(fragment);
        return head + (head.contains("?") ? "&" : "?") + query + tail;
    }

    static void parseQuery(String query, Map<String, String> params) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                params.putIfAbsent(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
        }
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
