/*
 * String helpers for web content: comparing and parsing versions, trimming character sets, reading
 * a stream into text, and filtering page titles. VERSION_COMPARATOR strips leading non-digits and
 * compares the four numbers from parseVersionParts so that higher versions sort first.
 * compareVersions wraps it with a null guard.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Locale;
import java.util.Scanner;

public class WebUtils {
    private static final String TAG = WebUtils.class.getSimpleName();

    /**
     * The order is reversed: compare returns -1 when lhs is higher. For v1.10 against 1.9 the
     * parts are 1,10,0,0 and 1,9,0,0, so the result is -1 and 1.10 sorts first. Equal parts give
     * 0.
     */
    public static final Comparator<String> VERSION_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            // leading non-digits are stripped; higher versions sort first
            String lhsClean = lhs.replaceFirst("^[^0-9]+", "");
            String rhsClean = rhs.replaceFirst("^[^0-9]+", "");
            int result = 0;
            int[] lhsParts = parseVersionParts(lhsClean);
            int[] rhsParts = parseVersionParts(rhsClean);
            // Both arrays always have four entries, so all four parts are compared.
            for (int i = 0, l = Math.min(lhsParts.length, rhsParts.length); i < l; i++) {
                if (lhsParts[i] > rhsParts[i]) {
                    result = -1;
                    break;
                } else if (lhsParts[i] < rhsParts[i]) {
                    result = 1;
                    break;
                }
            }
            return result;
        }
    };

    public static int compareVersions(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            // A null on either side is logged and treated as equal.
            Log.e(TAG, "problem with version compare? LHS: " + (lhs == null) + " rhs " + (rhs == null));
            return 0;
        }
        return VERSION_COMPARATOR.compare(lhs, rhs);
    }

    public static String trimLeadingChars(String text, String charSequence) {
        // Runs of the characters are stripped from both ends: trimLeadingChars("//a/b//", "/")
        // gives a/b. The characters go inside a regex character class, so ], \, ^ and - keep their
        // regex meaning.
        String leadingRegex = "^[" + charSequence + "]+";
        String trailingRegex = "[" + charSequence + "]+$";
        return text.replaceFirst(leadingRegex, "").replaceFirst(trailingRegex, "");
    }

    public static String trimTrailingChars(String text, String charSequence) {
        String trailingRegex = "[" + charSequence + "]+$";
        return text.replaceFirst(trailingRegex, "");
    }

    public static int[] parseVersionParts(String version) {
        // Parses up to four dot-separated parts; missing parts stay 0. A fifth part, or any
        // character other than a digit or dot, ends parsing. For example, 2.3.1-beta gives 2,3,1,0
        // and 1..2 gives 1,0,2,0.
        int intVersion[] = {0, 0, 0, 0};
        int partIndex = 0;
        for (int charIndex = 0; charIndex < version.length(); charIndex++) {
            char cur = version.charAt(charIndex);
            if (cur >= '0' && cur <= '9') {
                intVersion[partIndex] = intVersion[partIndex] * 10 + Character.getNumericValue(cur);
            } else if (cur == '.' && ++partIndex >= intVersion.length) {
                return intVersion;
            } else if (cur != '.') {
                return intVersion;
            }
        }
        return intVersion;
    }

    public static String readStream(InputStream is, String encoding) {
        // The \A delimiter makes the whole stream a single token, and an empty stream gives an
        // empty string. Scanner decodes using the platform default charset.
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        try {
            is.close();
            // For a non-UTF encoding, the text is re-encoded with the default charset and decoded
            // with the named one. An unknown encoding name throws UnsupportedEncodingException, a
            // subclass of IOException, so the text is returned unconverted.
            if (!TextUtils.isEmpty(encoding) && !encoding.toLowerCase(Locale.ENGLISH).contains("utf")) {
                text = new String(text.getBytes(), encoding);
            }
        } catch (IOException e) {
            Log.e(TAG, "issue converting web stream");
        }
        return text;
    }

    /**
     * Helper to get title of current page, ignores title set when loading invalid url
     *
     * @param webView instance to get title from
     * @return title of the current page
     */
    public static String getPageTitle(WebView webView) {
        String title = webView.getTitle();
        // For example, a title such as "Error 404" or one beginning with https gives an empty
        // string.
        if (TextUtils.isEmpty(title) ||
                title.toLowerCase(Locale.ENGLISH).contains("error") ||
                title.startsWith("http") ||
                title.startsWith("about:blank") ||
                // ignore when the "title" is actually content
                title.startsWith("data:text")) {
            return "";
        }
        return title;
    }

}
