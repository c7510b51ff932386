package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.R;
import app.error.ErrorHandler;

/**
 * Full-screen page for a server error that comes with its own text: the error's title and
 * message fill the page, and Retry starts the app again from the splash (hello).
 */
public class ErrorActivity extends AppCompatActivity {

    public static final String EXTRA_TITLE = "error_title";
    public static final String EXTRA_MESSAGE = "error_message";

    /**
     * The page is filled with the server's own title and message; an error without them (a lost
     * connection, an unreadable answer) is shown by the caller's dialog with generic text instead.
     */
    public static boolean hasTemplate(ErrorHandler error) {
        // Both title and message must be non-empty; if either is empty, the caller shows its
        // dialog instead.
        return error != null && !TextUtils.isEmpty(error.title) && !TextUtils.isEmpty(error.message);
    }

    /**
     * Expects a non-null error; call it only where hasTemplate holds.
     */
    public static Intent createIntent(Context context, ErrorHandler error) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra(EXTRA_TITLE, error.title);
        intent.putExtra(EXTRA_MESSAGE, error.message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        ((TextView) findViewById(R.id.errorTitle)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.errorMessage)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        findViewById(R.id.errorRetryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ErrorActivity.this, ModuleActivity.class);
                // Clearing the task removes this page and everything under it, so the app starts
                // over as it does from the launcher.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
