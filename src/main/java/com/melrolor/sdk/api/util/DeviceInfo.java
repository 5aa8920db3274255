/*
 * Answers questions about the host app and about downloaded packages, and hands an APK to the
 * system installer.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class DeviceInfo {

    /**
     * 应用的targetSdkVersion
     */
    public static int getSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean isApkValid(Context context, File file) {
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, so a
        // truncated or corrupt download reads as invalid.
        return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0) != null;
    }

    /**
     * 调用系统安装器安装apk
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
