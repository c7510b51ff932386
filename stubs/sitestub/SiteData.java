package sitestub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in site's data files, read again on every request so that an edited file changes the
 * answers at once, and the server's own state: logins and their sessions, push devices, recorded
 * outbound links, read messages and page visit counts.
 */
final class SiteData {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)\\}\\}");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One sign-in of a user on a site; its sessions end together when the user signs out. */
    static final class Login {
        final String id = randomId();
        final String user;
        final String site;
        final String loginToken = randomId();
        final String logoutToken = randomId();
        volatile boolean active = true;

        Login(String user, String site) {
            this.user = user;
            this.site = site;
        }
    }

    final Path dir;
    private final Map<String, Login> logins = new HashMap<>();
    private final Map<String, Login> sessions = new HashMap<>();
    private final Map<String, Set<String>> readMessages = new HashMap<>();
    private final Map<String, Integer> visits = new HashMap<>();
    final Map<String, String> devices = new LinkedHashMap<>();
    final List<Map<String, String>> outboundLinks = new ArrayList<>();

    SiteData(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
    }

    /** The text of a data file, or null when there is no such file inside the data folder. */
    String text(String name) throws IOException {
        byte[] bytes = bytes(name);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    byte[] bytes(String name) throws IOException {
        Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            return null;
        }
        return Files.readAllBytes(file);
    }

    JsonNode json(String name) throws IOException {
        String text = text(name);
        return text == null ? null : JSON.readTree(text);
    }

    /** The sites in sites.json order; the first is the default site. */
    List<String> siteIds() throws IOException {
        List<String> ids = new ArrayList<>();
        for (JsonNode site : json("sites.json").path("sites")) {
            ids.add(site.path("id").asText());
        }
        return ids;
    }

    /** A site's site.json, with its place from sites.json added; null for an unknown site. */
    ObjectNode site(String id) throws IOException {
        for (JsonNode entry : json("sites.json").path("sites")) {
            if (entry.path("id").asText().equals(id)) {
                JsonNode site = json(id + "/site.json");
                if (site instanceof ObjectNode) {
                    ((ObjectNode) site).put("id", id);
                    ((ObjectNode) site).set("latitude", entry.path("latitude"));
                    ((ObjectNode) site).set("longitude", entry.path("longitude"));
                    return (ObjectNode) site;
                }
            }
        }
        return null;
    }

    JsonNode user(String name) throws IOException {
        for (JsonNode user : json("users.json").path("users")) {
            if (user.path("name").asText().equals(name)) {
                return user;
            }
        }
        return null;
    }

    String secret() throws IOException {
        return json("sites.json").path("secret").asText();
    }

    synchronized Login newLogin(String user, String site) {
        Login login = new Login(user, site);
        logins.put(login.id, login);
        return login;
    }

    synchronized String newSession(Login login) {
        String session = randomId();
        sessions.put(session, login);
        return session;
    }

    /** The active login behind a session cookie of the given site, or null. */
    synchronized Login session(String session, String site) {
        Login login = session == null ? null : sessions.get(session);
        return login != null && login.active && login.site.equals(site) ? login : null;
    }

    synchronized Login login(String id) {
        return logins.get(id);
    }

    synchronized Login loginByToken(String token, boolean logoutToken) {
        for (Login login : logins.values()) {
            if ((logoutToken ? login.logoutToken : login.loginToken).equals(token)) {
                return login;
            }
        }
        return null;
    }

    /** Signs out: the login's tokens stop working and all its sessions end. */
    synchronized void end(Login login) {
        login.active = false;
        sessions.values().removeIf(l -> l == login);
    }

    synchronized int unread(JsonNode user) {
        Set<String> read = readMessages.getOrDefault(user.path("name").asText(), new HashSet<>());
        int count = 0;
        for (JsonNode message : user.path("messages")) {
            if (!read.contains(message.path("id").asText())) {
                count++;
            }
        }
        return count;
    }

    /** The user's messages; showing them marks them read. */
    synchronized JsonNode showMessages(JsonNode user) {
        Set<String> read = readMessages.computeIfAbsent(user.path("name").asText(), k -> new HashSet<>());
        for (JsonNode message : user.path("messages")) {
            read.add(message.path("id").asText());
        }
        return user.path("messages");
    }

    synchronized int visit(String page) {
        return visits.merge(page, 1, Integer::sum);
    }

    /** Replaces each {{name}} found in vars, in one pass; other text is left as it is. */
    static String fill(String text, Map<String, String> vars) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = vars.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** A copy of a JSON tree with the placeholders of its strings filled in. */
    static JsonNode fill(JsonNode node, Map<String, String> vars) {
        if (node.isTextual()) {
            return TextNode.valueOf(fill(node.asText(), vars));
        }
        if (node.isArray()) {
            ArrayNode copy = JSON.createArrayNode();
            for (JsonNode item : node) {
                copy.add(fill(item, vars));
            }
            return copy;
        }
        if (node.isObject()) {
            ObjectNode copy = JSON.createObjectNode();
            for (Map.Entry<String, JsonNode> field : node.properties()) {
                copy.set(field.getKey(), fill(field.getValue(), vars));
            }
            return copy;
        }
        return node;
    }

    /** The first 16 hex digits of the SHA-1 of the text. */
    static String hash(String text) {
        return hex("SHA-1", text).substring(0, 16);
    }

    static String md5(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomId() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
