package welbemex.kurogo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import welbemex.kurogo.application.KurogoApplication;

/**
 * The target of a push notification's tap: hands the notification's "url" extra to
 * ModuleActivity and finishes.
 */
public class NotificationActivity extends Activity {

    /**
     * The notification URL for a ModuleActivity that is being created; its onCreate navigates to it.
     */
    public static final String EXTRA_URL = "notification_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The incoming extra is "url", not EXTRA_URL, which only names the extra for a new
        // ModuleActivity.
        String url = getIntent().getStringExtra("url");
        Intent intent = new Intent(this, ModuleActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a ModuleActivity already in the task is reused and
        // receives onNewIntent, rather than a second one being made.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // This activity is counted too, so another one means the app's ModuleActivity is there: it
        // gets the intent in onNewIntent and its onResume navigates to the "url" of the
        // notification state. Otherwise a new ModuleActivity reads EXTRA_URL in onCreate.
        if (KurogoApplication.activityCount > 1) {
            intent.putExtra("STATE", "STATE_NOTIFICATION_RECEIVED");
            intent.putExtra("url", url);
        } else {
            intent.putExtra(EXTRA_URL, url);
        }

        startActivity(intent);
        finish();
    }
}
