/*
 * Static helpers used across the SDK for hashing, timestamps, name-based resource lookup, the
 * clipboard and click throttling. Every resource resolver funnels into getResId, which looks names
 * up at run time in the app's own package. isFastClick keeps one process-wide timestamp, so two
 * guarded clicks anywhere in the app within 500 ms count as fast.
 */
package com.melrolor.sdk.api.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melrolor.sdk.api.network.AccountManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    /**
     * Elapsed-realtime milliseconds of the last click isFastClick let through; 0 means none yet,
     * and the tests reset it to 0 by reflection before each run.
     */
    private static long lastClickTime;

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * 时间戳（秒）
     */
    public static String getTimestamp() {
        // Integer division drops the milliseconds, so 1700000000999 ms becomes the string
        // "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 32位小写md5
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the 16 digest bytes as unsigned, and %032x pads
            // leading zeros, so a digest starting with 0x0f still yields 32 lowercase hex
            // characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required JCA algorithm, so this branch only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    public static boolean isInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static int resolveLayout(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int resolveId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int resolveString(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static int resolveAnim(Context context, String name) {
        return getResId(context, name, "anim");
    }

    public static int getStyleId(Context context, String name) {
        return getResId(context, name, "style");
    }

    public static int getDimenId(Context context, String name) {
        return getResId(context, name, "dimen");
    }

    private static int getResId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 500毫秒内的再次点击返回true
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // The zero check lets the very first call through. With clicks at 1000 and 1300 ms, the
        // second returns true and leaves lastClickTime at 1000, so a third at 1600 passes (600 ≥
        // 500) and becomes the new reference.
        if (lastClickTime != 0 && now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isLoggedIn() {
        // 登录信息只保存在内存中
        return AccountManager.getInstance().getLoginInfo(null) != null;
    }
}
