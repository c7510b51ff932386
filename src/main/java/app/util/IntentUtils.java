/*
 * Turns URLs, intent: URIs and package names into started activities, and creates a FileProvider
 * URI for a new camera image file. openUrl and openIntentUrl first check that some activity
 * resolves, then hand off to startResolvedIntent, which pins the intent to the chosen activity. An
 * intent: URI that does not resolve falls back to a Play Store page or to the system chooser.
 * launchPackageOrIntent tries a package launch first, then an intent URI, and builds its own
 * chooser when matches exist but none is a default.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.R;
import app.settings.KurogoSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IntentUtils {
    private static final String TAG = IntentUtils.class.getSimpleName();
    static public void openWithChooser(Context context, Uri uri) {
        String dialogTitle = context.getResources().getString(R.string.dialog_choose_application);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Wrapping the intent in a chooser shows the app picker, with the string resource as its
        // title, even when a default handler exists.
        Intent chooser = Intent.createChooser(webIntent, dialogTitle);
        String message = "starting new activity: " + uri.getPath();
        context.startActivity(chooser);
    }

    static public void openIntentUrl(Context context, String urlStr) {
        String message = "open Intent URL " + urlStr;
        try {
            // URI_INTENT_SCHEME parses the intent:...#Intent;...;end form, so the action, package
            // and extras written in the URL become part of the intent.
            Intent intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector means the URL cannot name a specific activity.
            // Together with the BROWSABLE category, only activities that accept browsable intents
            // can match.
            intent.setComponent(null);
            intent.setSelector(null);
            PackageManager packageManager = context.getPackageManager();

            if (intent.resolveActivity(packageManager) != null) {
                startResolvedIntent(context, intent, packageManager);
            } else if (intent.getPackage() != null && !intent.getPackage().isEmpty()) {
               String playUrl = "market://details?id="+intent.getPackage();
               Uri uri = Uri.parse(playUrl);
               // normalizeScheme lowercases only the scheme part.
               uri = uri.normalizeScheme();
                String playStoreMessage = "Opening Play Store: " + uri.toString();
               context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                // The URL neither resolves nor names a package, so the raw string goes to the
                // chooser. Any failure in this method, including a parse error, is only logged.
                Uri uri = Uri.parse(urlStr);
                if (uri != null) {
                    uri = uri.normalizeScheme();
                    openWithChooser(context, uri);
                }
            }
        } catch (Exception e) {
            String errorMessage = "Exception opening intent URL: " + e.getMessage();
            Log.e(TAG, errorMessage);
        }
    }

    static public void openUrl(Context context, String urlStr) {
        String message = "openURL " + urlStr;

        // Unlike openIntentUrl, the string is used as a plain VIEW data URI with no category or
        // package restriction.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
        PackageManager packageManager = context.getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            startResolvedIntent(context, intent, packageManager);
        } else {
            // When no handler exists, the user gets a short toast and no exception is thrown.
            AlertFactory.showToast(context.getString(R.string.unsupported_scheme_error_description),
                    Toast.LENGTH_SHORT);
        }
    }

    static public void startResolvedIntent(Context context, Intent intent, PackageManager packageManager) {
        // Callers check resolveActivity first. The fields of this result are read directly, so the
        // intent must resolve. MATCH_DEFAULT_ONLY picks from activities that declare
        // CATEGORY_DEFAULT.
        ResolveInfo appResolver = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setComponent(new ComponentName(appResolver.activityInfo.packageName, appResolver.activityInfo.name));
        intent.setPackage(appResolver.resolvePackageName);
        // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP brings an existing
        // instance of the target to the front and finishes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static boolean launchPackageOrIntent(Context context, String packageOrIntent) {
        final PackageManager packageManager = context.getPackageManager();

        // The string is first tried as a package name. A non-null launch intent means that app is
        // installed and has a launcher activity.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageOrIntent);
        if (null != launchIntent) {
            context.startActivity(launchIntent);
            return true;
        } else {
            Intent intent = null;
            try {
                // If parsing throws, the string is used as a plain VIEW data URI instead.
                intent = Intent.parseUri(packageOrIntent, 0);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageOrIntent));
            }

            // Flags 0 lists every matching activity, including those without CATEGORY_DEFAULT. An
            // empty list means nothing can open the intent, and the method returns false.
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
            if (resInfo.size() > 0) {
                ResolveInfo appResolver = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Matches exist but none qualifies as a default, so each match is offered in a
                // chooser as an explicit intent. For example, two matching activities give two
                // initial intents.
                if (appResolver == null && intent.resolveActivity(packageManager) == null) {
                    List<Intent> targetedShareIntents = new ArrayList<Intent>();
                    for (ResolveInfo ri : resInfo) {
                        String packageName = ri.activityInfo.packageName;
                        Intent targeted = new Intent(intent);
                        targeted.setComponent(new ComponentName(ri.activityInfo.packageName,
                                ri.activityInfo.name));
                        targeted.setPackage(packageName);
                        targetedShareIntents.add(targeted);
                    }
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    context.startActivity(chooserIntent);
                } else {
                    startResolvedIntent(context, intent, packageManager);
                }
                // True means an activity or chooser was started, not that the user picked one.
                return true;
            } else {
                return false;
            }
        }
    }

    public static Uri createCameraImageUri(Context context) {
        String randomName = "camera" + "_" + System.currentTimeMillis();
        Uri photoUri = null;
        try {
            // Files go under files/shared in app-private storage; the directory is created on
            // first use.
            File file = new File(context.getFilesDir(), "shared");
            if (!file.exists()) {
                file.mkdirs();
            }
            // createTempFile appends a random part to the camera_<millis> prefix, so two calls in
            // the same millisecond still get different files.
            File temp = File.createTempFile(randomName, ".jpg", file);
            String fileMessage = "new file ok " + temp.getAbsolutePath();
            // The authority must match a FileProvider declared by the app, and files/shared must
            // be among its configured paths, or getUriForFile throws IllegalArgumentException.
            String authority = KurogoSettings.getPackageName() + ".FileAuthority";
            photoUri = FileProvider.getUriForFile(context, authority, temp);
        } catch(IOException e) {
            e.printStackTrace();
            Log.e(TAG, "file exception: " + e.getMessage());
        }

        // The result is null when the directory or file could not be created.
        return photoUri;
    }
}
