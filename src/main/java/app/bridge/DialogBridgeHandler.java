package app.bridge;

import android.os.Bundle;
import android.text.TextUtils;

import app.browser.SimpleChoiceDialog;
import app.kgo.url.KgoUrlAlias;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * dialog/alert?callback&title&message&buttons and dialog/action?callback&title&buttons: shows the
 * buttons (labels, comma-separated) in a {@link SimpleChoiceDialog}, which answers
 * {"button": index} for the tapped one. An alert without buttons gets one OK button.
 */
public class DialogBridgeHandler extends BridgeHandler {

    public DialogBridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void handle() {
        String buttons = request.getQueryValue("buttons");
        String[] labels;
        if (!TextUtils.isEmpty(buttons)) {
            // split drops trailing empty labels, so "Yes,No," gives two buttons. The index
            // answered is the label's position in this array.
            labels = buttons.split(",");
        } else if ("/alert".equals(request.getPath())) {
            labels = new String[] {activity.getString(android.R.string.ok)};
        } else {
            replyError(ERROR_BAD_PARAMETERS, "Missing parameter", "An action dialog needs buttons");
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putStringArray(SimpleChoiceDialog.TAG, labels);
        arguments.putString("title", request.getQueryValue("title"));
        arguments.putString("message", request.getQueryValue("message"));
        // The dialog always answers; without a callback number from the page it answers to -1.
        arguments.putInt("statusCallback", callbackId != null ? callbackId : -1);

        SimpleChoiceDialog dialog = new SimpleChoiceDialog();
        dialog.setArguments(arguments);
        // Once the state is saved, show() would throw IllegalStateException. The dialog is then
        // not shown, and the page gets no answer.
        if (!activity.getSupportFragmentManager().isStateSaved()) {
            dialog.show(activity.getSupportFragmentManager(), SimpleChoiceDialog.TAG);
        }
    }
}
