/*
 * Dialog fragment that shows a list of strings taken from its arguments, with an optional title
 * and message. It reports the tapped row back through the activity's native callback. The
 * arguments it reads are a string array under the TAG key, "title", "message" and the int
 * "statusCallback". A tap sends {"button": position} to invokeNativeCallback and dismisses the
 * dialog.
 */
package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.R;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleChoiceDialog extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = SimpleChoiceDialog.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle s)
    {
        super.onCreate(s);
        setRetainInstance(true);
        // Style 0 is DialogFragment.STYLE_NORMAL, used here with the app theme.
        setStyle(0, R.style.AppTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle s)
    {
        // The superclass dialog is discarded, and a new AlertDialog is built below.
        super.onCreateDialog(s);
        Bundle arguments = getArguments();
        View cview = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_simple_dialog, null, false);

        ListView listView = cview.findViewById(R.id.dlg_choices);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // When detached, the application's current activity is used as the builder context.
            activity = KurogoApplication.instance.getCurrentActivity();
        }

        // Without arguments, the list gets no adapter and shows no rows.
        if(arguments != null)
            listView.setAdapter(new ChoiceAdapter(
                    getContext(),
                    android.R.layout.simple_selectable_list_item,
                    arguments.getStringArray(TAG)));

        // Without a "title" argument the dialog is built without a title.
        String title = null;
        String message = null;

        if (arguments != null) {
            title = arguments.getString("title");
            message = arguments.getString("message");
        }

        listView.setOnItemClickListener(this);

        // Both branches use the same builder and view; the only difference is whether a title is
        // set.
        if(title != null) {
            return new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setView(cview)
                    .create();
        } else {
            return new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(true)
                    .setView(cview)
                    .create();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject out = new JSONObject();
        try {
            // For example, tapping the third row sends {"button":2}.
            out.put("button", position);
            // The callback runs only when the fragment is attached and has arguments, but the
            // dialog is dismissed either way. A missing "statusCallback" reads as 0.
            if(getActivity() != null)
                if(getArguments() != null)
                    ((ModuleActivity)getActivity()).invokeNativeCallback(getArguments().getInt("statusCallback"), out, null);
            dismiss();
        } catch (JSONException ignored) {

        }
    }

    /**
     * Plain ArrayAdapter that renders each string in the given item layout.
     */
    public class ChoiceAdapter extends ArrayAdapter<String> {
        public ChoiceAdapter(@NonNull Context context, int layoutId, String[] items) {
            super(context, layoutId, items);
        }
    }
}
