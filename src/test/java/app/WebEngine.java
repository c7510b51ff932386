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
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    private static final Pattern FORM = Pattern.compile("<form\\s([^>]*)>(.*?)</form>", Pattern.DOTALL);
    private static final Pattern INPUT = Pattern.compile("<input\\s([^>]*)>");
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    /** What each WebView shows now: its URL and its HTML. */
    private static final Map<WebView, String[]> pages = new WeakHashMap<>();
    /** The last load request of each WebView that was already played. */
    private static final Map<WebView, Object> played = new WeakHashMap<>();

    private WebEngine() {
    }

    /** Plays any load the app asked of the WebView since the last call; true if one was played. */
    public static boolean settle(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        Object data = shadow.getLastLoadDataWithBaseURL();
        String url = shadow.getLastLoadedUrl();
        Object last = played.get(view);
        if (data != null && data != last && !(last instanceof String)) {
            ShadowWebView.LoadDataWithBaseURL load = shadow.getLastLoadDataWithBaseURL();
            played.put(view, data);
            pages.put(view, new String[] {load.baseUrl, load.data});
            shadow.performSuccessfulPageLoadClientCallbacks();
            return true;
        }
        if (url != null && !url.equals(last)) {
            played.put(view, url);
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
        return m.find() ? m.group(1).trim() : null;
    }

    /** The page's links as {absolute URL, text}. */
    public static List<String[]> links(WebView view) {
        String[] page = pages.get(view);
        if (page == null) return Collections.emptyList();
        List<String[]> links = new ArrayList<>();
        Matcher m = LINK.matcher(page[1]);
        while (m.find()) {
            String text = m.group(2).replaceAll("<[^>]*>", "").trim();
            links.add(new String[] {resolve(page[0], m.group(1).replace("&amp;", "&")), text});
        }
        return links;
    }

    /** The user taps a link: the page script reports it, then the WebView asks its client. */
    public static void tap(WebView view, String url) {
        Object bridge = shadowOf(view).getJavascriptInterface("interception");
        if (bridge instanceof app.webview.JsBridge) {
            ((app.webview.JsBridge) bridge).customLinkClick(url);
        }
        if (!override(view, url, false)) {
            view.loadUrl(url);
        }
    }

    /** The user fills in the page's first form and submits it. */
    public static void submit(WebView view, Map<String, String> values) throws Exception {
        String[] page = pages.get(view);
        Matcher form = FORM.matcher(page == null ? "" : page[1]);
        if (!form.find()) throw new IllegalStateException("no form on the page");
        String attributes = form.group(1);
        String action = resolve(page[0], attr(attributes, "action", page[0]));
        String method = attr(attributes, "method", "GET").toUpperCase();
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(form.group(2));
        while (input.find()) {
            String name = attr(input.group(1), "name", null);
            if (name != null) fields.put(name, attr(input.group(1), "value", "").replace("&amp;", "&"));
        }
        fields.putAll(values);
        Object bridge = shadowOf(view).getJavascriptInterface("interception");
        if (bridge instanceof app.webview.JsBridge) {
            // what the injected page script (raw/post_interceptor) hands to the app
            ((app.webview.JsBridge) bridge).customSubmit(action, new JSONObject(fields).toString(), method,
                    attr(attributes, "target", ""));
            return;
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        if ("POST".equals(method)) {
            navigate(view, "POST", action, body.toString());
        } else {
            tap(view, action + (action.contains("?") ? "&" : "?") + body);
        }
    }

    /** Fetches a page the way the WebView would, redirects going through the client first. */
    private static void navigate(WebView view, String method, String url, String body) {
        try {
            for (int hops = 0; hops < 10; hops++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(method);
                String cookie = CookieManager.getInstance().getCookie(url);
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
                List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
                if (setCookies != null) {
                    for (String set : setCookies) CookieManager.getInstance().setCookie(url, set);
                }
                String location = c.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) {
                    url = resolve(url, location);
                    method = "GET";
                    body = null;
                    if (override(view, url, true)) return;
                    if (!url.startsWith("http")) return;
                    continue;
                }
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) in.transferTo(bytes);
                pages.put(view, new String[] {url, bytes.toString(StandardCharsets.UTF_8)});
                played.put(view, view.getUrl() == null ? url : shadowOf(view).getLastLoadedUrl());
                shadowOf(view).pushEntryToHistory(url);
                shadowOf(view).performSuccessfulPageLoadClientCallbacks();
                return;
            }
        } catch (Exception e) {
            System.out.println("[engine] could not load " + url + ": " + e);
        }
    }

    private static boolean override(WebView view, String url, boolean redirect) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        return client != null && client.shouldOverrideUrlLoading(view, request(url, redirect));
    }

    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return !redirect; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String attr(String attributes, String name, String otherwise) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1) : otherwise;
    }

    private static String resolve(String base, String href) {
        if (href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return href;
        try {
            return new URL(new URL(base), href).toString();
        } catch (Exception e) {
            return href;
        }
    }
}
