/*
 * Reads the app's own versionCode from PackageManager and works on every API level.
 */
package com.belrelin.caiwang.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 应用信息工具类
 */
public class AppUtils {

    /**
     * 获取当前应用的版本号（versionCode），读取失败时返回 0
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the version is a long; the cast keeps only its low 32 bits.
                return (int) packageInfo.getLongVersionCode();
            }
            // Before API 28 only the int field exists.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app is looking up its own package, and if that lookup fails, 0 is returned.
            return 0;
        }
    }
}
