/*
 * handle gathers the names, phone and email and rejects a command where all three are empty. It
 * adds only the values that are present as extras and starts the insert screen through
 * startForResult, whose handler replies with replyCompleted.
 */
package app.bridge;

import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.handler.ActivityResultHandler;
import app.kgo.url.KgoUrlAlias;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * people/add?callback&firstName&lastName&phone&email: opens the contacts app's insert screen filled
 * with the page's values and answers {"completed": bool} once it closes.
 */
public class ContactBridgeHandler extends BridgeHandler {
    /**
     * The activity keeps the pending handler under this code, so it differs from the calendar (63)
     * and plugin (64) codes.
     */
    public static final int REQUEST_CODE = 62;

    public ContactBridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void handle() {
        String firstName = request.getQueryValue("firstName");
        String lastName = request.getQueryValue("lastName");
        String phone = request.getQueryValue("phone");
        String email = request.getQueryValue("email");

        // Missing parts become empty strings before the join, then trim drops the space: lastName
        // "Lovelace" alone gives "Lovelace", and both missing give an empty name.
        String name = TextUtils.join(" ", new String[] {
                firstName != null ? firstName : "", lastName != null ? lastName : ""}).trim();
        if (name.isEmpty() && TextUtils.isEmpty(phone) && TextUtils.isEmpty(email)) {
            replyError(ERROR_BAD_PARAMETERS, "Missing parameter", "A contact needs a name, phone or email");
            return;
        }

        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // An absent or empty value adds no extra at all.
        if (!name.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }

        startForResult(intent, REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void handleResult(int resultCode, Intent data) {
                replyCompleted(resultCode);
            }
        });
    }
}
