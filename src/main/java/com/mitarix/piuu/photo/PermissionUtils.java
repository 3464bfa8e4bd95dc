package com.mitarix.piuu.photo;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Thin wrappers. The context must be an Activity wherever it is cast.
 */
public class PermissionUtils {

    public static boolean isPermissionGranted(Context context, String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) == 0;
    }

    public static boolean isGrantResultGranted(int[] grantResults) {
        // Only the first result counts. An empty array, as from a cancelled request, reads as
        // denied.
        return grantResults.length > 0 && grantResults[0] == 0;
    }

    public static boolean shouldShowRationale(Context context, String permission) {
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        if (shouldShowRequestPermissionRationale) {
            return true;
        }
        return false;
    }

    public static void requestPermissions(Context context, String permission, int requestCode) {
        int i_requestCode = requestCode;
        ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, i_requestCode);
    }

}
