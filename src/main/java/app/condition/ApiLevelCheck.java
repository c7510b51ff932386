package app.condition;

import android.os.Build;

public class ApiLevelCheck {
    /**
     * Below API level 23 this is always false, whatever the message.
     */
    public static boolean eval(f.c.b.i.b_2 message) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        return TitledRequestCheck.hasTitle(message);
    }
}
