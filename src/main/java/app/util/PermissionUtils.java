/*
 * Checks runtime permissions and whether a location provider is on, and requests one permission at
 * a time. requestPermission either calls onGranted at once, or stores a PermissionRequest in the
 * shared static pendingRequests list and asks the system using that request's code. The system's
 * answer arrives later, outside this class; onDenied is never called here.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {



    /////
    // permission handling
    ////
    public static ArrayList<PermissionRequest> pendingRequests = new ArrayList<>();

    public static boolean isPermissionGranted(Context context, String permission) {
        // Before Marshmallow, permissions are granted at install time, so every check passes.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        return (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestPermission(AppCompatActivity activity, String permission, PermissionRequest.PermissionCallback callback) {
        // A null callback or empty permission is logged and dropped, and no callback runs.
        if (callback == null || TextUtils.isEmpty(permission)) {
            Log.e("PermissionUtils", "permission request without correct parameters");
            return;
        }
        String[] permissionArray = new String[] {permission};
        boolean hasAllPermissions = true;
        // Below Marshmallow the loop is skipped and hasAllPermissions stays true, so onGranted
        // runs synchronously.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (String permArrayItem : permissionArray) {
                if (ContextCompat.checkSelfPermission(activity, permArrayItem)
                        != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }
        }

        if (hasAllPermissions) {
            callback.onGranted();
            return;
        }
        String message = "permissions request: " + permission;
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionRequest requestInObj = new PermissionRequest(permissionArray, callback);
            pendingRequests.add(requestInObj);
            // The request code comes from PermissionRequest: 77 for fine location, 99 for camera,
            // 0 otherwise.
            ActivityCompat.requestPermissions(activity, permissionArray, requestInObj.requestCode);
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            String msg = "GPS Provider enabled: " + gps_enabled + " | Network provider enabled: " + network_enabled;
            // Either provider is enough. A missing location service or any exception yields false.
            if (gps_enabled || network_enabled) {
                return true;
            }
        } catch (Exception e) {
            Log.w("PermissionUtils", "error checking location availability " + e.getMessage());
        }
        return false;
    }
}
