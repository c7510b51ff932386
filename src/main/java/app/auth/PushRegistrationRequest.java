/*
 * Registers or unregisters this device for push messages with the site's messaging module. The
 * constructor puts the request parameters into the URL: the platform, the stored push token and
 * package name for a register, and any saved device ID and pass key. It then decides whether the
 * request may run at all. execute checks that the stored values it needs exist before handing off
 * to ServerRequest, and handle reads the JSON reply. A successful register stores the returned
 * device ID and pass key, which a later unregister sends back.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import com.google.firebase.iid.InstanceIdResult;

import app.kgo.communicate.CommunicateSession;

import app.settings.KurogoSettings;

import h.a.site.Site;

import app.kgo.url.MutableKgoUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

public class PushRegistrationRequest extends ServerRequest implements ResponseParser.ResultHandler {
    private static final String TAG = PushRegistrationRequest.class.getSimpleName();

    /**
     * Cleared by the constructor when there is no messaging module ID, or when a register has no
     * push token yet; execute then returns at once.
     */
    public boolean registrationAllowed = true;
    /**
     * In practice either register or unregister. handle and execute switch on it; any other value
     * makes handle return false and lets execute run without further checks.
     */
    public String action;

    /**
     * Set requested action and build query params
     * @param action The action requested by this request object (register or unregister)
     */
    public PushRegistrationRequest(Context context, String action) {
        super(Site.getMessagingModuleId(), action);
        this.action = action;

        Map<String, List<String>> params = new HashMap<>();

        List<String> platform = new ArrayList<>();
        platform.add("android");
        params.put("platform", platform);

        // Register-specific data
        if (this.action.equals("register")) {
            List<String> deviceToken = new ArrayList<>();
            // Read before the token check below, so a register built without a token carries a
            // null entry. That object is never executed, and the retry built once the token
            // arrives reads the saved value.
            deviceToken.add(KurogoSettings.loadGlobalString("notifications.gcm.token", null));
            params.put("device_token", deviceToken);

            List<String> appId = new ArrayList<>();
            appId.add(context.getPackageName());
            params.put("app_id", appId);
        }

        // Device ID and pass key come from an earlier successful register (see handle). They are
        // sent only when non-empty, and unregister needs both.
        String deviceId = KurogoSettings.loadGlobalString("notifications.device_id", null);
        if (!TextUtils.isEmpty(deviceId)) {
            List<String> deviceIdList = new ArrayList<>();
            deviceIdList.add(deviceId);
            params.put("device_id", deviceIdList);
        }

        String passkey = KurogoSettings.loadGlobalString("notifications.pass_key", null);
        if (!TextUtils.isEmpty(passkey)) {
            List<String> passkeyList = new ArrayList<>();
            passkeyList.add(passkey);
            params.put("pass_key", passkeyList);
        }

        ((MutableKgoUrl) kgoUrl).addQueryParams(params);


        // Don't execute request if we don't have messaging module ID
        if (Site.getMessagingModuleId() == null) {
            registrationAllowed = false;

        } else if (this.action.equals("register") && KurogoSettings.loadGlobalString("notifications.gcm.token", null) == null) {
            registrationAllowed = false;

            // Get FCM token, saved to disk, and then execute request (only needed if we don't yet have token)
            KurogoApplication app = KurogoApplication.instance;
            if (app != null) {
                FirebaseApp firebaseApp = app.getFirebaseApp();
                if (firebaseApp != null) {
                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(firebaseApp);
                    if (instanceId != null) {
                        AppCompatActivity activity = app.getCurrentActivity();
                        if (activity != null) {
                            instanceId.getInstanceId().addOnSuccessListener(activity, new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object result) {
                                    // saveGlobalString uses apply, which updates the in-memory
                                    // preferences at once. The request built on the next line
                                    // therefore finds the token in its constructor and is allowed
                                    // to run.
                                    KurogoSettings.saveGlobalString("notifications.gcm.token", ((InstanceIdResult) result).getToken());

                                    new PushRegistrationRequest(app, "register").execute();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean handle(JsonNode jsonResponse) {
        switch(action) {
            case "register":
                // Save device ID and passkey for later unregistration needs
                JsonNode deviceIdJson = jsonResponse.get("device_id");
                String deviceId = (deviceIdJson == null || deviceIdJson.isNull()) ? null : deviceIdJson.asText();

                JsonNode passkeyJson = jsonResponse.get("pass_key");
                String passkey = (passkeyJson == null || passkeyJson.isNull()) ? null : passkeyJson.asText();

                CommunicateSession session = KurogoApplication.instance.getCommunicateSession();
                // The whole reply is stored in the communicate session's preferences, and the
                // session state set to 1, before the ID check. This happens even when the device
                // ID or pass key is missing.
                String responseData = jsonResponse.toString();
                SharedPreferences.Editor editor = session.prefs.edit();
                editor.putString("communicateSessionData", responseData);
                editor.apply();
                session.setState(1);

                // Both values must be present to be saved; otherwise neither is written, any
                // values saved earlier stay in place, and false is returned.
                if (deviceId != null && passkey != null) {
                    KurogoSettings.saveGlobalString("notifications.device_id", deviceId);
                    KurogoSettings.saveGlobalString("notifications.pass_key", passkey);
                    return true;
                }
                Log.e(TAG, "Error with Firebase device ID (" + (deviceId == null) + ") or pass key (" + (passkey == null) + ")");
                return false;
            case "unregister":
                // An absent reply, or one with no fields or elements, counts as success, and only
                // then is the stored messaging module ID preference removed.
                Boolean successfulUnregister = (jsonResponse == null || jsonResponse.size() == 0);
                if (successfulUnregister) {
                    // Clear stored messaging module ID
                    Site.removePreference("MessagingModuleId");
                }
                return successfulUnregister;
            default:
                return false;
        }
    }

    @Override
    public void execute() {
        // A register still waiting for its token stops here; the token listener issues its own
        // request later.
        if (!registrationAllowed) {
            return;
        }

        boolean proceed = false;
        switch(action) {
            case "register":
                // Only execute if we have all requested values
                proceed = ((KurogoSettings.loadGlobalString("notifications.gcm.token", null) != null) && (Site.getMessagingModuleId() != null));
                // The token and module ID are read again here because either can change between
                // construction and execution; if one is missing the request is dropped.
                if (!proceed) {
                    String message = "FCM token or messaging module key is null in persistent storage, dropping " + action + " request";
                }
                break;
            case "unregister":
                // Only execute if we have all requested values
                proceed = (Site.getMessagingModuleId() != null) && (KurogoSettings.loadGlobalString("notifications.device_id", null) != null) && (KurogoSettings.loadGlobalString("notifications.pass_key", null) != null);
                // Unregister needs the module ID plus the device ID and pass key saved by a
                // successful register.
                if (!proceed) {
                    Log.w(TAG, "dropping unregister request");
                    return;
                }
                break;
            default:
                proceed = true;
        }

        if (proceed) {
            // ServerRequest.execute still skips the call when a request to the same URL is in
            // flight.
            super.execute();
        }
    }
}
