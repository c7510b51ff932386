package app.bridge;

import android.content.Intent;
import android.text.TextUtils;

import app.handler.ActivityResultHandler;
import app.kgo.url.KgoUrlAlias;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * dialog/share?callback&title&url&text: offers the text and URL to other apps through the share
 * chooser and answers {"completed": bool} once the chooser closes.
 */
public class ShareBridgeHandler extends BridgeHandler {
    /**
     * Request code under which the chooser is started; the activity hands the matching result back
     * to the handler below.
     */
    public static final int REQUEST_CODE = 61;

    public ShareBridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void handle() {
        String title = request.getQueryValue("title");
        String url = request.getQueryValue("url");
        String text = request.getQueryValue("text");
        // Either the URL or the text is enough. With neither there is nothing for EXTRA_TEXT, so
        // an error is sent and no chooser opens.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(text)) {
            replyError(ERROR_BAD_PARAMETERS, "Missing parameter", "Nothing to share");
            return;
        }

        // The shared text is the text followed by the URL, e.g. "About the campus http://...".
        String shared = TextUtils.isEmpty(text) ? url : TextUtils.isEmpty(url) ? text : text + " " + url;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The subject is set only when a title was given.
        if (!TextUtils.isEmpty(title)) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, shared);

        // No reply is sent until the chooser closes and its result comes back through this
        // handler.
        startForResult(Intent.createChooser(send, title), REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void handleResult(int resultCode, Intent data) {
                replyCompleted(resultCode);
            }
        });
    }
}
