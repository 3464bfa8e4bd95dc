/*
 * Opens the app's system settings page, and checks one permission and requests it when it is
 * missing. requestPermission reports the current state through onResult before any request is
 * made. It then stores the callback on the CoreActivity so the later result can reach it, and
 * requests with code 22, so the context must be that activity.
 */
package com.mitarix.piuu.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mitarix.piuu.CoreActivity;

import java.util.List;

import strings.cipher.runtime.StringCipher;

public class PermissionHelper {

    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(StringCipher.decode("e67eb343cb8a2d0e7b1fdcd3f05421304ef5c0bdd1b1153ee05ae5fbdcffa47501020c849f29eef805d5a0584b21e6bd"));
        Uri uri = Uri.fromParts(StringCipher.decode("4940e109e120869c6efbe34855e87577"), context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    @SuppressLint("WrongConstant")
    public static void requestPermission(Context context, PermissionCallback permissionCallback, String permission) {
        boolean isPermissionGranted = PermissionUtils.isPermissionGranted(context, permission);
        // onResult fires in both cases, so a missing permission first reports false before the
        // request starts.
        permissionCallback.onResult(isPermissionGranted);
        if (isPermissionGranted) {
            return;
        }
        ((CoreActivity) context).permissionCallback = permissionCallback;
        PermissionUtils.requestPermissions(context, permission, 22);
    }

    public interface PermissionCallback {
        void onResult(boolean result);

        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }
}
