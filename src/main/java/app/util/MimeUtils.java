package app.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public class MimeUtils {
    /**
     * Entries are lowercase; lookups lowercase the MIME type first.
     */
    public static final Set<String> TEXT_MIME_TYPES = new HashSet<>();
    static {
        TEXT_MIME_TYPES.add("application/ecmascript");
        TEXT_MIME_TYPES.add("application/javascript");
        TEXT_MIME_TYPES.add("application/json");
        TEXT_MIME_TYPES.add("text/css");
        TEXT_MIME_TYPES.add("text/ecmascript");
        TEXT_MIME_TYPES.add("text/html");
        TEXT_MIME_TYPES.add("text/javascript");
        TEXT_MIME_TYPES.add("text/plain");
    }

    @Nullable
    public static String getHostWithPort(Uri uri) {
        String authority = uri.getHost();
        if (uri.getPort() != -1) {
            authority += ":" + uri.getPort();
        }
        return authority;
    }

    public static boolean isCalendarUrl(String uri) {
        // Both checks see any query string, so strip it first: "a.ics?x=1" yields the extension
        // "ics?x=1" and returns false. The suffix test is case-sensitive.
        if (uri.endsWith(".ics")) {
            return true;
        }
        if (uri.contains(".")) {
            String ext = uri.substring(uri.lastIndexOf(".") + 1);
            return "text/calendar".equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
        }
        return false;
    }

    public static String stripQuery(String uri) {
        if (uri == null) {
            return null;
        }

        int queryStart = uri.indexOf('?');
        // Everything from the first '?' is dropped, including a fragment after it.
        return queryStart == -1 ? uri : uri.substring(0, queryStart);
    }

    /**
     * Uses the mime type guessed from the file extension of the supplied url to determine
     * if it's not a text type
     * @param url to check if it's a non-text type
     * @return false if no mime type or if mime is text, true if mime type is something else
     */
    public static boolean hasNonTextMimeType(String url) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // getFileExtensionFromUrl ignores query and fragment; a missing or unknown extension
        // counts as text.
        String fileExt = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(fileExt)) {
            return false;
        }
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExt);
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        else if (!TEXT_MIME_TYPES.contains(mimeType.toLowerCase())) {
            String message = "type guess? " + mimeType;
            return true;
        }
        return false;
    }
}
