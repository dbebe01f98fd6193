// Stand-in for the permission_utils library's PermissionUtil: checks the permissions, asks for the
// missing ones and runs the granted or denied callback from the activity's
// onRequestPermissionsResult.
package com.github.kayvannj.permission_utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public static PermissionObject with(Activity activity) {
        return new PermissionObject(activity);
    }

    public static class PermissionObject {

        private final Activity mActivity;

        PermissionObject(Activity activity) {
            mActivity = activity;
        }

        public PermissionRequestObject request(String... permissionNames) {
            return new PermissionRequestObject(mActivity, permissionNames);
        }
    }

    public static class PermissionRequestObject {

        private final Activity mActivity;
        private final String[] mPermissionNames;
        private Func mGrantFunc;
        private Func mDenyFunc;
        private int mRequestCode;

        PermissionRequestObject(Activity activity, String[] permissionNames) {
            mActivity = activity;
            mPermissionNames = permissionNames;
        }

        public PermissionRequestObject onAllGranted(Func grantFunc) {
            mGrantFunc = grantFunc;
            return this;
        }

        public PermissionRequestObject onAnyDenied(Func denyFunc) {
            mDenyFunc = denyFunc;
            return this;
        }

        public PermissionRequestObject ask(int requestCode) {
            mRequestCode = requestCode;
            List<String> missing = new ArrayList<>();
            for (String permission : mPermissionNames) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                if (mGrantFunc != null) {
                    mGrantFunc.call();
                }
            } else {
                ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), requestCode);
            }
            return this;
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != mRequestCode) {
                return;
            }
            // An empty result means the request was cancelled: nothing granted.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            Func func = allGranted ? mGrantFunc : mDenyFunc;
            if (func != null) {
                func.call();
            }
        }
    }
}
