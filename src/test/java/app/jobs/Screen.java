package app.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.AppDriver;
import app.WebEngine;
import org.robolectric.shadows.ShadowDialog;

/** What the user reads on the screen, for the tests' assertions. */
public final class Screen {
    private Screen() {
    }

    /** The texts of the dialog shown, or "" when none is. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing keeps its texts out of the
        // result.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The texts of the activity shown, one a line. */
    public static String of(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The address of the page shown, or "" when none is. */
    public static String page(AppDriver app) {
        return app.webView() == null || WebEngine.page(app.webView()) == null ? "" : WebEngine.page(app.webView())[0];
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only shown text views count, each as one line ending in a newline, so hidden texts never
        // reach an assertion.
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            // Children are walked in order, depth first, so the lines follow the layout order the
            // assertions spell out.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
