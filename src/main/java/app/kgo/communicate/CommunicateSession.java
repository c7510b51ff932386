package app.kgo.communicate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device's session with the site's messaging (communicate) module: its preferences hold the
 * last register response ("communicateSessionData") and the session state.
 */
public class CommunicateSession {
    public static final String PREFS_NAME = "communicate_session";

    public final SharedPreferences prefs;

    public CommunicateSession(Context context) {
        // MODE_PRIVATE limits the file to this app. PREFS_NAME makes every instance share the same
        // preferences.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the session state next to the session data.
     */
    public void setState(int state) {
        // apply() writes to disk asynchronously. A read through prefs right after it already sees
        // the new state.
        prefs.edit().putInt("communicateSessionState", state).apply();
    }
}
