/*
 * Single-method contract for launching something from an activity, given a URL string.
 */
package app.plugin;

import android.app.Activity;

public interface ActivityLauncher {
    void launch(Activity activity, String url);
}
