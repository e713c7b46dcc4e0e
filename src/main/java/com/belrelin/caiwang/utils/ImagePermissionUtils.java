/*
 * Manages the runtime permission needed to save pictures, adapted to the API level.
 * getRequiredPermissions decides the list, and every other method uses it. Callers register a
 * launcher early with createPermissionLauncher, later start it with requestImagePermissionsNew,
 * and can use hasImagePermissions to skip the request. When access is denied, showPermissionDialog
 * points the user to the app's settings page.
 */
package com.belrelin.caiwang.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * 保存图片到相册所需的权限
 */
public class ImagePermissionUtils {

    /**
     * 当前系统版本所需的图片权限
     */
    public static String[] getRequiredPermissions() {
        // API 33 and later use READ_MEDIA_IMAGES, API 29 to 32 need only read access, and older
        // releases need both write and read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static boolean hasImagePermissions(Context context) {
        // Returns true only when every permission in the current list is granted.
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 注册权限请求（须在 onCreate 中调用）；全部授予时回调 onGranted，否则回调 onDenied
     */
    public static ActivityResultLauncher<String[]> createPermissionLauncher(
            AppCompatActivity activity, Runnable onGranted, Runnable onDenied) {
        // registerForActivityResult throws IllegalStateException once the activity has reached
        // STARTED, which is why registration belongs in onCreate.
        return activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    // An empty result, as when the request is interrupted, counts as denied. A
                    // single false value among the results also counts as denied.
                    boolean allGranted = !result.isEmpty() && !result.containsValue(false);
                    if (allGranted) {
                        onGranted.run();
                    } else {
                        onDenied.run();
                    }
                });
    }

    public static void requestImagePermissionsNew(ActivityResultLauncher<String[]> launcher) {
        // Requests the same list that hasImagePermissions checks.
        launcher.launch(getRequiredPermissions());
    }

    /**
     * 提示用户到应用设置页开启权限
     */
    public static void showPermissionDialog(Activity activity, String message, Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle("需要权限")
                .setMessage(message)
                .setPositiveButton("去设置", (dialog, which) -> {
                    // Opens the system details page for this app's package; nothing re-checks the
                    // permission when the user returns.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // Only the cancel button runs onCancel. Dismissing the dialog with back or an
                    // outside tap does not, and a null onCancel is allowed.
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .show();
    }
}
