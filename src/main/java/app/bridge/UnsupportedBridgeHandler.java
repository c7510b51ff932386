package app.bridge;

import app.kgo.url.KgoUrlAlias;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Answers a command the app does not know with an error.
 */
public class UnsupportedBridgeHandler extends BridgeHandler {

    public UnsupportedBridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void handle() {
        // Host and path together name the command, e.g. "dialog" and "/share" give "dialog/share".
        // A null path adds nothing.
        String command = request.getHost() + (request.getPath() != null ? request.getPath() : "");
        replyError(ERROR_UNSUPPORTED, "Unsupported command", "Unsupported command: " + command);
    }
}
