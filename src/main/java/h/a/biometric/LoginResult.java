package h.a.biometric;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of the login return API, the login token API and the logout token URL: the
 * "response" object of the API envelope. A field the answer lacks (or an answer that cannot be
 * read) stays null.
 */
public class LoginResult {

    /** "login" or "logout". */
    public String action;
    public Boolean success;
    public String authority;
    /** The page to show next. */
    public String returnUrl;
    /** The login token API, stored behind biometrics to sign in again. */
    public String tokenApi;
    /** The logout token URL, stored per authority and fetched to sign out. */
    public String logoutTokenUrl;
    /** Milliseconds of inactivity before the app lock; 0 means no lock. */
    public Long appLockTimeout;
    /** E.g. "clearSessionData". */
    public List<String> flags;

    public LoginResult(String json) {
        try {
            JsonNode root = new ObjectMapper().readTree(json);
            // A body without the "response" envelope is read as the response itself.
            JsonNode response = root.has("response") ? root.get("response") : root;
            if (response == null || !response.isObject()) {
                Log.e("LoginResult", "no response in login result: " + json);
                return;
            }
            action = text(response, "action");
            JsonNode node = response.get("success");
            // Only a JSON boolean is taken. A string such as "true" leaves success null.
            if (node != null && node.isBoolean()) {
                success = node.booleanValue();
            }
            authority = text(response, "authority");
            returnUrl = text(response, "returnURL");
            tokenApi = text(response, "tokenAPI");
            logoutTokenUrl = text(response, "logoutTokenURL");
            node = response.get("appLockTimeout");
            // A non-number leaves it null. longValue truncates fractions, so 1.5 becomes 1. For
            // example, 300000 is five minutes.
            if (node != null && node.isNumber()) {
                appLockTimeout = node.longValue();
            }
            node = response.get("flags");
            if (node != null && node.isArray()) {
                flags = new ArrayList<>();
                for (JsonNode flag : node) {
                    // asText gives the text form of non-string elements, so 3 is stored as "3".
                    flags.add(flag.asText());
                }
            }
        } catch (Exception e) {
            // Fields read before the failure keep their values, and the rest stay null.
            Log.e("LoginResult", "could not read login result", e);
        }
    }

    private static String text(JsonNode response, String key) {
        JsonNode node = response.get(key);
        // A JSON null becomes null rather than the text "null".
        return node == null || node.isNull() ? null : node.asText();
    }
}
