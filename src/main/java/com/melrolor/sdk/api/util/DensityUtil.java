/*
 * Static lookups of display, manifest, package, build, network-interface and connectivity facts
 * for the SDK. Lookups that can fail print the stack trace and fall back: null for meta-data, an
 * empty string for the version name and the IP address.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class DensityUtil {

    public static int dp2px(Resources resources, int dp) {
        // Adding 0.5 before the int cast rounds to nearest instead of truncating: 3 dp at density
        // 2.75 is 8.25 and gives 8, while 2 dp is 5.5 and gives 6.
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    /**
     * 读取AndroidManifest中application的meta-data值，没有时返回null
     */
    public static String getMetaValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf also covers typed meta-data such as integers or booleans, so a
            // manifest value of 123 comes back as "123".
            if (info.metaData != null && info.metaData.get(name) != null) {
                return String.valueOf(info.metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName can itself be null if the manifest sets none; only a missing package
            // yields the empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 第一个非回环的IPv4地址
     */
    public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                // Collections.list copies each enumeration so the nested for-each loops can walk
                // interfaces and their addresses in the order the system reports; the first match
                // returns at once.
                for (NetworkInterface ni : Collections.list(interfaces)) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which this maps to false.
        return info != null && info.isConnected();
    }
}
