/*
 * Keeps SDK account and configuration data through one shared instance backed by the private
 * SharedPreferences file gzyx_sdk: strings, JSON blobs, a log flag and a permission set. The last
 * login response's data is held in memory in loginInfo and is also written as user_info together
 * with a save time that needRefreshUserInfo compares against. Device parameters are built on each
 * call, and a random device id is created and stored the first time one is needed.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.api.util.Logger;

import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号与配置信息，保存在SharedPreferences中；登录信息只保存在内存中，新进程未登录
 */
public class AccountManager {

    /**
     * Created eagerly when the class loads. Every caller shares this one object.
     */
    private static final AccountManager INSTANCE = new AccountManager();

    /**
     * Lives only in memory. It is null until saveUserInfo(Context, JSONObject) runs and is cleared
     * by clearAccount.
     */
    private JSONObject loginInfo;

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gzyx_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when the key is missing and when the stored text is not valid JSON.
     */
    private JSONObject getJson(Context context, String key) {
        String value = prefs(context).getString(key, null);
        if (value != null) {
            try {
                return new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A missing key gives an empty string, not null.
     */
    public String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but later reads in this process see the value at
        // once.
        prefs(context).edit().putString(key, value).apply();
    }

    public boolean isDebug(Context context) {
        return prefs(context).getBoolean("log_enabled", false);
    }

    public void setLogEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("log_enabled", enabled).apply();
        // Also switches Logger for the running process. isDebug reads only the stored flag.
        Logger.enabled = enabled;
    }

    /**
     * 所有请求都带的设备参数
     */
    public String getDeviceParams(Context context) {
        // A missing or empty stored id triggers a new random UUID, which is saved, so later calls
        // send the same id until the preferences are cleared.
        String deviceId = getString(context, "device_id");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            putString(context, "device_id", deviceId);
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("device_id", deviceId);
            obj.put("os_version", DensityUtil.getOsVersion());
            obj.put("device_model", DensityUtil.getDeviceModel());
            obj.put("device_type", "android");
            obj.put("app_bundle_identifier", context.getPackageName());
            // A fixed version string is sent with every request.
            obj.put("sdk_version", "2.04");
            obj.put("sdk_type", "android_sy");
            obj.put("app_version", DensityUtil.getAppVersion(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public JSONObject getDynamicInitData(Context context) {
        return getJson(context, "dynamic_init_data");
    }

    public void saveDynamicInitData(Context context, String data) {
        putString(context, "dynamic_init_data", data);
    }

    /**
     * @param response 登录接口的返回，其中data为登录信息和用户信息
     */
    public void saveUserInfo(Context context, JSONObject response) {
        // optJSONObject returns null when data is absent or not an object. loginInfo is then null
        // and the stored user_info is left as it was.
        loginInfo = response.optJSONObject("data");
        if (loginInfo != null) {
            saveUserInfo(context, loginInfo.toString());
        }
    }

    public void saveUserInfo(Context context, String userInfo) {
        // The save time is written together with the info so needRefreshUserInfo can measure its
        // age.
        prefs(context).edit().putString("user_info", userInfo)
                .putLong("user_info_time", System.currentTimeMillis()).apply();
    }

    public JSONObject getUserInfo(Context context) {
        return getJson(context, "user_info");
    }

    public void clearUserInfo(Context context) {
        // The time is removed as well, so needRefreshUserInfo reports true afterwards.
        prefs(context).edit().remove("user_info").remove("user_info_time").apply();
    }

    /**
     * 用户信息保存超过5分钟需要刷新
     */
    public boolean needRefreshUserInfo(Context context) {
        // A missing time reads as 0, which always exceeds the limit. Info saved 4 minutes ago
        // gives 240000, which is not above 300000, so the result is false.
        return System.currentTimeMillis() - prefs(context).getLong("user_info_time", 0) > 5 * 60 * 1000;
    }

    public JSONObject getLoginInfo(Context context) {
        // Returns only the in-memory value, so in a new process it is null until a login response
        // is saved again.
        return loginInfo;
    }

    public void clearAccount(Context context) {
        // Clears both the in-memory login and the stored user info.
        loginInfo = null;
        clearUserInfo(context);
    }

    public String getChatUrl(Context context) {
        return getString(context, "chat_url");
    }

    public void setChatUrl(Context context, String url) {
        putString(context, "chat_url", url);
    }

    public String[] getCustomPermissions(Context context) {
        Set<String> permissions = prefs(context).getStringSet("custom_permissions", null);
        // Returns null when the set was never stored. The array order follows the set's iteration
        // and is not fixed.
        return permissions == null ? null : permissions.toArray(new String[0]);
    }

    public void setCustomPermissions(Context context, Set<String> permissions) {
        prefs(context).edit().putStringSet("custom_permissions", permissions).apply();
    }
}
