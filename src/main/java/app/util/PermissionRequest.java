/*
 * Pairs a permission callback with a request code derived from the requested permissions, so a
 * result can be matched back to its pending request.
 */
package app.util;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public class PermissionRequest {
        public PermissionCallback callback;
        public int requestCode;

        public PermissionRequest(String[] permissions, PermissionCallback callback) {
            this.callback = callback;
            List<String> permissionList = Arrays.asList(permissions);
            if (permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Fine location wins when both permissions are listed; any other permission leaves
                // the code at 0.
                requestCode = 77;
            } else if (permissionList.contains(Manifest.permission.CAMERA)) {
                requestCode = 99;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            // Equality compares only the request code, so two camera requests are equal whatever
            // their callbacks.
            if (obj instanceof PermissionRequest
                    && ((PermissionRequest) obj).requestCode == requestCode) {
                return true;
            }
            return false;
        }

        public interface PermissionCallback {
            public void onDenied();
            public void onGranted();
        }
    }
