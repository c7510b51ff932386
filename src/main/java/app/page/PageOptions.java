package app.page;

import android.text.TextUtils;

import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlCreator;

import okhttp3.Response;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options of one page, sent by the site server as X-Kurogo-Page-* response headers: whether the
 * page options are enabled, pull to refresh, the title, the navigation group, the module and
 * command of the page, and whether the page takes part in the background refresh. Serializable,
 * so it travels in the content update broadcast.
 *
 * The options of pages fetched from the network are kept in memory by page URL, so a page shown
 * again later (reload, back navigation) finds its options with fromUrl.
 */
public class PageOptions implements Serializable {
    /**
     * Fixed, so a serialized copy in a broadcast stays readable by the receiving side of the same
     * build.
     */
    private static final long serialVersionUID = 1L;

    public static final String HEADER_OPTIONS_ENABLED = "X-Kurogo-Page-OptionsEnabled";
    public static final String HEADER_PULL_TO_REFRESH = "X-Kurogo-Page-PullToRefresh";
    public static final String HEADER_TITLE = "X-Kurogo-Page-Title";
    public static final String HEADER_NAV_GROUP = "X-Kurogo-Page-NavGroup";
    public static final String HEADER_MODULE = "X-Kurogo-Page-Module";
    public static final String HEADER_COMMAND = "X-Kurogo-Page-Command";
    public static final String HEADER_AUTO_REFRESH_STALE = "X-Kurogo-Page-AutoRefreshStale";

    /**
     * Header names start with this; a response without any such header has no page options.
     */
    public static final String HEADER_PREFIX = "X-Kurogo-Page-";

    /**
     * At most this many pages keep their options; the least recently used are dropped first.
     */
    public static final int CACHE_SIZE = 64;

    public boolean optionsEnabled;
    public boolean pullToRefresh;
    public String title;
    public String navGroup;
    public String module;
    public String command;
    /**
     * True when the page names X-Kurogo-Page-AutoRefreshStale. PageRequestInterceptor then reads
     * that header of a fresh copy: "0" offers the new content with the "updated" snackbar, any
     * other value loads it at once.
     */
    public boolean autoRefresh;

    /**
     * Access order (the third argument, true) makes get count as use, so eviction drops the page
     * least recently read or written. Single calls are synchronized; iterating needs the map's own
     * lock.
     */
    public static final Map<String, PageOptions> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, PageOptions>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, PageOptions> eldest) {
                    // Checked after each insert: the 65th entry evicts the eldest, so at most 64
                    // pages stay.
                    return size() > CACHE_SIZE;
                }
            });

    /**
     * The options of the latest page response from the network (null when it had none).
     */
    public static volatile PageOptions latest;

    /**
     * Reads the options from response headers. Header names are compared without regard to case
     * (okhttp's toMultimap lower-cases them). Returns null when no X-Kurogo-Page-* header is there.
     */
    public static PageOptions fromHeaders(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }
        boolean found = false;
        for (String name : headers.keySet()) {
            // The prefix is compared without regard to case, so "x-kurogo-page-title" counts.
            if (name != null && name.regionMatches(true, 0, HEADER_PREFIX, 0, HEADER_PREFIX.length())) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }
        PageOptions options = new PageOptions();
        // A missing boolean header gives false.
        options.optionsEnabled = parseBoolean(header(headers, HEADER_OPTIONS_ENABLED));
        options.pullToRefresh = parseBoolean(header(headers, HEADER_PULL_TO_REFRESH));
        options.title = header(headers, HEADER_TITLE);
        options.navGroup = header(headers, HEADER_NAV_GROUP);
        options.module = header(headers, HEADER_MODULE);
        options.command = header(headers, HEADER_COMMAND);
        // Any non-empty value, even "0", sets this true.
        options.autoRefresh = !TextUtils.isEmpty(header(headers, HEADER_AUTO_REFRESH_STALE));
        return options;
    }

    /**
     * The cached options of the page at url, or null when that page has not been fetched from
     * the network (or had no options).
     */
    public static PageOptions fromUrl(String url) {
        // A null URL is not looked up and gives null.
        if (url == null) {
            return null;
        }
        return cache.get(cacheKey(url));
    }

    /**
     * Caches the options of a page response under the page URL; a response without options
     * removes what was cached for that URL.
     */
    public static void saveToCache(Response response, String url) {
        // With either argument null, nothing is cached or removed.
        if (response == null || url == null) {
            return;
        }
        PageOptions options = fromHeaders(response.headers().toMultimap());
        String key = cacheKey(url);
        if (options != null) {
            cache.put(key, options);
        } else {
            // Removed so that a page that stopped sending options does not keep old ones.
            cache.remove(key);
        }
    }

    /**
     * Keeps the options of the latest page response in {@link #latest}.
     */
    public static void saveHeaders(Map<String, List<String>> headers) {
        // Overwritten with null for a response without options, so latest never holds an earlier
        // page's options.
        latest = fromHeaders(headers);
    }

    /**
     * Pages are cached under their target URL, so the raw and the target form of one URL meet.
     */
    public static String cacheKey(String url) {
        KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(url);
        // Falls back to the raw URL when no KgoUrl is made or its target is empty.
        if (kgoUrl != null && !TextUtils.isEmpty(kgoUrl.getTargetUrl())) {
            return kgoUrl.getTargetUrl();
        }
        return url;
    }

    /**
     * The first value of the named header, or null.
     */
    public static String header(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // The first key that matches wins; its other values are ignored.
            if (name.equalsIgnoreCase(entry.getKey())) {
                List<String> values = entry.getValue();
                return (values == null || values.isEmpty()) ? null : values.get(0);
            }
        }
        return null;
    }

    /**
     * "true" in any case and "1" are true; anything else, or a missing header, is false.
     */
    public static boolean parseBoolean(String value) {
        // Trimmed first, e.g. " TRUE " and "1" are true; "yes" and "0" are false.
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }
}
