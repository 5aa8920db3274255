/*
 * Guesses whether the app runs in an emulator by matching Build's fingerprint, model, hardware and
 * product against fixed markers; any single match returns true.
 */
package com.tencent.tmgp.wwzhcq.weblib.utils;

import android.os.Build;

/**
 * 模拟器检测
 */
public class AntiEmulator {

    /**
     * @return Build信息显示为模拟器时返回true
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.FINGERPRINT.contains("vbox")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE)
                || "vbox86".equals(Build.HARDWARE)
                || Build.PRODUCT.contains("sdk");
    }
}
