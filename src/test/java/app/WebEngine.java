package app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the part of the WebView's engine, which Robolectric does not have: a page the app hands to
 * a WebView is "shown" (its client hears that it loaded), a URL the WebView is told to load is
 * fetched over HTTP with the WebView's cookies, a tapped link or a submitted form goes through the
 * client the way a WebView sends it (shouldOverrideUrlLoading, redirects included, or the page
 * script's interception bridge). It holds no logic of the app.
 */
public final class WebEngine {
    /**
     * Only double-quoted href values are found; the link text is matched lazily, so each link ends
     * at its own </a>, and DOTALL lets a link span lines.
     */
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    private static final Pattern FORM = Pattern.compile("<form\\s([^>]*)>(.*?)</form>", Pattern.DOTALL);
    /**
     * Only <input> tags are read; textarea and select fields are not sent.
     */
    private static final Pattern INPUT = Pattern.compile("<input\\s([^>]*)>");
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    /** What each WebView shows now: its URL and its HTML. */
    private static final Map<WebView, String[]> pages = new WeakHashMap<>();
    /** The last load request of each WebView that was already played. */
    private static final Map<WebView, Object> played = new WeakHashMap<>();
    /** The pages each WebView showed, by address: what its back and forward show again. */
    private static final Map<WebView, Map<String, String>> visited = new WeakHashMap<>();
    /** How often the app had each WebView go back or forward, as played. */
    private static final Map<WebView, Integer> moves = new WeakHashMap<>();

    private WebEngine() {
    }

    /** Plays any load the app asked of the WebView since the last call; true if one was played. */
    public static boolean settle(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        Object data = shadow.getLastLoadDataWithBaseURL();
        String url = shadow.getLastLoadedUrl();
        Object last = played.get(view);
        // The shadow only counts back and forward calls, so a count that differs from the saved
        // one means a move since the last call.
        int moved = shadow.getGoBackInvocations() + shadow.getGoForwardInvocations();
        if (moved != moves.getOrDefault(view, 0)) {
            // back or forward: the page at that place of the history shows again
            moves.put(view, moved);
            String at = view.getUrl();
            // A place never shown by this engine has no HTML, and the call then goes on to look
            // for a new load.
            String html = at == null ? null : visited.computeIfAbsent(view, v -> new LinkedHashMap<>()).get(at);
            if (html != null) {
                pages.put(view, new String[] {at, html});
                loaded(view, at);
                return true;
            }
        }
        // The shadow keeps its last data load after later loadUrl calls, so a data load is played
        // only when it is not the same object already played and no URL was played after it.
        if (data != null && data != last && !(last instanceof String)) {
            ShadowWebView.LoadDataWithBaseURL load = shadow.getLastLoadDataWithBaseURL();
            played.put(view, data);
            pages.put(view, new String[] {load.baseUrl, load.data});
            // the page handed over as data takes a place in the history, under its history URL
            shadow.pushEntryToHistory(load.historyUrl != null ? load.historyUrl : load.baseUrl);
            // Keyed by view.getUrl() after the push, the same address a later back or forward
            // reports.
            visited.computeIfAbsent(view, v -> new LinkedHashMap<>()).put(view.getUrl(), load.data);
            loaded(view, load.historyUrl != null ? load.historyUrl : load.baseUrl);
            return true;
        }
        if (url != null && !url.equals(last)) {
            played.put(view, url);
            // Any other scheme is shown as an empty page, with no fetch and no client callbacks.
            if (url.startsWith("http")) {
                navigate(view, "GET", url, null);
            } else {
                pages.put(view, new String[] {url, ""});
            }
            return true;
        }
        return false;
    }

    /** The URL and HTML the WebView shows, or null. */
    public static String[] page(WebView view) {
        return pages.get(view);
    }

    public static String title(WebView view) {
        String[] page = pages.get(view);
        if (page == null) return null;
        Matcher m = TITLE.matcher(page[1]);
        // The first <title> only, trimmed; null when the page has none.
        return m.find() ? m.group(1).trim() : null;
    }

    /** The page's links as {absolute URL, text}. */
    public static List<String[]> links(WebView view) {
        String[] page = pages.get(view);
        if (page == null) return Collections.emptyList();
        List<String[]> links = new ArrayList<>();
        Matcher m = LINK.matcher(page[1]);
        while (m.find()) {
            // Tags inside the link are stripped, so <b>Home</b> gives "Home".
            String text = m.group(2).replaceAll("<[^>]*>", "").trim();
            // Only &amp; is decoded, before resolving, so a query like a=1&amp;b=2 becomes
            // a=1&b=2.
            links.add(new String[] {resolve(page[0], m.group(1).replace("&amp;", "&")), text});
        }
        return links;
    }

    /** The user taps a link: the page script reports it, then the WebView asks its client. */
    public static void tap(WebView view, String url) {
        if (url.startsWith("javascript:")) {
            // a WebView runs a script link itself and never asks its client about it
            System.out.println("[engine] a script link: this engine runs no page scripts");
            return;
        }
        Object bridge = shadowOf(view).getJavascriptInterface("interception");
        // The script's report comes first, then the client is asked, in the order a page sends
        // them.
        if (bridge instanceof app.webview.JsBridge) {
            ((app.webview.JsBridge) bridge).customLinkClick(url);
        }
        if (!override(view, url, false)) {
            // loadUrl only records the request on the shadow; the fetch happens on the next
            // settle.
            view.loadUrl(url);
        }
    }

    /** The user fills in the page's first form and submits it. */
    public static void submit(WebView view, Map<String, String> values) throws Exception {
        String[] page = pages.get(view);
        // With no page shown, the empty text has no form, and the exception below follows.
        Matcher form = FORM.matcher(page == null ? "" : page[1]);
        if (!form.find()) throw new IllegalStateException("no form on the page");
        String attributes = form.group(1);
        // A form without an action submits to the page's own URL.
        String action = resolve(page[0], attr(attributes, "action", page[0]));
        String method = attr(attributes, "method", "GET").toUpperCase();
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(form.group(2));
        while (input.find()) {
            String name = attr(input.group(1), "name", null);
            if (name != null) fields.put(name, attr(input.group(1), "value", "").replace("&amp;", "&"));
        }
        // Given values replace the form's defaults; new names follow the form's fields in
        // insertion order.
        fields.putAll(values);
        Object bridge = shadowOf(view).getJavascriptInterface("interception");
        if (bridge instanceof app.webview.JsBridge) {
            // what the injected page script (raw/post_interceptor) hands to the app
            ((app.webview.JsBridge) bridge).customSubmit(action, new JSONObject(fields).toString(), method,
                    attr(attributes, "target", ""));
        }
        // the script only reports the submit: the WebView then sends the form
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            // Form encoding: a space becomes '+', so "a b" is sent as "a+b".
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        if ("POST".equals(method)) {
            navigate(view, "POST", action, body.toString());
        } else {
            // GET goes through tap, so the client may override it. "/s?x=1" with q=2 becomes
            // "/s?x=1&q=2".
            tap(view, action + (action.contains("?") ? "&" : "?") + body);
        }
    }

    /** Fetches a page the way the WebView would, redirects going through the client first. */
    private static void navigate(WebView view, String method, String url, String body) {
        try {
            // At most ten requests; a chain longer than that ends with nothing shown and nothing
            // printed.
            for (int hops = 0; hops < 10; hops++) {
                // the client may answer the request itself
                WebViewClient client = shadowOf(view).getWebViewClient();
                android.webkit.WebResourceResponse own = client == null ? null
                        : client.shouldInterceptRequest(view, request(url, hops > 0, method));
                if (own != null) {
                    // The intercepted body is read as UTF-8 whatever its declared encoding; a null
                    // body shows an empty page. It enters neither the history nor the visited
                    // pages.
                    pages.put(view, new String[] {url, own.getData() == null ? "" : new String(own.getData().readAllBytes(), StandardCharsets.UTF_8)});
                    loaded(view, url);
                    return;
                }
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed here by hand so each one goes through the client first.
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(method);
                String cookie = CookieManager.getInstance().getCookie(url);
                // Cookies come from the app's CookieManager, so cookies the app set apply to the
                // fetch.
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                c.setRequestProperty("User-Agent", view.getSettings().getUserAgentString());
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = c.getResponseCode();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    // header names are case-insensitive (the JDK server sends "Set-cookie")
                    if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
                    // Every Set-Cookie is stored before the Location is followed, so the next hop
                    // sends them.
                    for (String set : h.getValue()) CookieManager.getInstance().setCookie(url, set);
                }
                String location = c.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) {
                    url = resolve(url, location);
                    // After any redirect the request becomes a GET without a body.
                    method = "GET";
                    body = null;
                    if (override(view, url, true)) return;
                    // A non-http target is neither fetched nor shown once the client has declined
                    // it.
                    if (!url.startsWith("http")) return;
                    continue;
                }
                // An error status still shows the server's error body; no body shows an empty
                // page.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) in.transferTo(bytes);
                pages.put(view, new String[] {url, bytes.toString(StandardCharsets.UTF_8)});
                // the app's last load request stays played (a page it handed over as data too)
                Object asked = shadowOf(view).getLastLoadedUrl() != null ? shadowOf(view).getLastLoadedUrl()
                        : shadowOf(view).getLastLoadDataWithBaseURL();
                // Records the app's own last request rather than the URL the redirects reached,
                // since settle compares against what the shadow holds; with no request or no URL
                // on the view yet, the fetched URL is recorded.
                played.put(view, view.getUrl() == null || asked == null ? url : asked);
                // The final URL, not the first, takes the history place that back and forward
                // return to.
                shadowOf(view).pushEntryToHistory(url);
                visited.computeIfAbsent(view, v -> new LinkedHashMap<>()).put(url, pages.get(view)[1]);
                loaded(view, url);
                return;
            }
        } catch (Exception e) {
            // Any failure leaves the page shown before in place.
            System.out.println("[engine] could not load " + url + ": " + e);
        }
    }

    /**
     * The WebView tells its client that each load it played started and finished (Robolectric's
     * own callbacks would only follow later loads, and before the page is there).
     */
    private static void loaded(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client != null) {
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        }
        // and its chrome client hears the progress reach 100
        android.webkit.WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        if (chrome != null) chrome.onProgressChanged(view, 100);
    }

    private static boolean override(WebView view, String url, boolean redirect) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Without a client nothing is overridden, and the WebView loads the URL itself.
        return client != null && client.shouldOverrideUrlLoading(view, request(url, redirect));
    }

    private static WebResourceRequest request(String url, boolean redirect) {
        return request(url, redirect, "GET");
    }

    private static WebResourceRequest request(String url, boolean redirect, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return redirect; }
            // A redirect carries no gesture; a first request counts as the user's tap.
            @Override public boolean hasGesture() { return !redirect; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The browser's own cookies (a browser tab does not share the app's WebView cookies). */
    private static final Map<String, String> browserCookies = new LinkedHashMap<>();

    /**
     * The OS's browser, in a tab the app opened at url: the user fills in the page's first form
     * with values and sends it; the browser follows the redirects. Returns the first URL that is
     * not http(s) (which the browser hands to the OS), or null when it ends on a page.
     */
    public static String browserTab(String url, Map<String, String> values) throws Exception {
        String[] page = browserFetch("GET", url, null);
        Matcher form = FORM.matcher(page[1]);
        // When the opening URL redirects away from http(s), that URL is the answer and no form is
        // filled in.
        if (!page[0].startsWith("http")) return page[0];
        if (!form.find()) return null;
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(form.group(2));
        while (input.find()) {
            String name = attr(input.group(1), "name", null);
            if (name != null) fields.put(name, attr(input.group(1), "value", "").replace("&amp;", "&"));
        }
        fields.putAll(values);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        // Here &amp; in the action is decoded before resolving.
        String action = resolve(page[0], attr(form.group(1), "action", page[0]).replace("&amp;", "&"));
        String end = browserFetch(attr(form.group(1), "method", "GET").toUpperCase(), action, body.toString())[0];
        return end.startsWith("http") ? null : end;
    }

    /** {the URL the redirects ended on (a page's, or one that is not http), the page's HTML} */
    private static String[] browserFetch(String method, String url, String body) throws Exception {
        // Stops at a non-http URL, which is returned with empty HTML; after ten redirects the last
        // URL is returned the same way.
        for (int hops = 0; hops < 10 && url.startsWith("http"); hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> e : browserCookies.entrySet()) cookie.append(e.getKey()).append('=').append(e.getValue()).append("; ");
            // The header is always sent, empty with no cookies; {a=1, b=2} gives "a=1; b=2; ".
            c.setRequestProperty("Cookie", cookie.toString());
            // The body is sent only with POST.
            if (body != null && method.equals("POST")) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
                for (String set : h.getValue()) {
                    // Attributes after the first ';' are dropped: "sid=abc; Path=/" stores sid =
                    // "abc"; a cookie without '=' gets an empty value.
                    String[] pair = set.split(";")[0].split("=", 2);
                    browserCookies.put(pair[0].trim(), pair.length > 1 ? pair[1] : "");
                }
            }
            if (code < 300 || code >= 400) {
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) in.transferTo(bytes);
                return new String[] {url, bytes.toString(StandardCharsets.UTF_8)};
            }
            url = resolve(url, c.getHeaderField("Location"));
            method = "GET";
            body = null;
        }
        return new String[] {url, ""};
    }

    private static String attr(String attributes, String name, String otherwise) {
        // Only double-quoted values are found, and only the first match counts; the name goes into
        // the pattern unquoted.
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1) : otherwise;
    }

    private static String resolve(String base, String href) {
        // Any href with a scheme is returned as it stands; otherwise it is resolved against the
        // base, and a base that cannot be parsed leaves the href unchanged.
        if (href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return href;
        try {
            return new URL(new URL(base), href).toString();
        } catch (Exception e) {
            return href;
        }
    }
}
