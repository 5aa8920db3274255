/*
 * Sets up ad-conversion tracking for the game SDK and offers factory and signing helpers. initSdk
 * reads the "ad_sdk_setting" value and, if it is valid, initializes GDTAction and sets a static
 * flag. logAction checks that flag, forwards each action to GDTAction, and also posts register and
 * purchase conversions through ServerApi. createGZYSDK returns a YsdkImpl, and getSign passes
 * ServerApi's signature through a normalizing step.
 */
package com.melrolor.sdk.openapi.newly;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.ui.YsdkImpl;
import com.qq.gdt.action.GDTAction;

import org.json.JSONException;
import org.json.JSONObject;

public class GZYXSDK {

    /**
     * Set only in initSdk, after GDTAction.init returns. While false, logAction does nothing, so
     * actions logged before initSdk are silently dropped.
     */
    private static boolean initialized = false;
    /**
     * 初始化广点通sdk, 配置格式为 "txyyb|id|密钥"
     *
     * @param context 上下文
     */
    public static void initSdk(Context context) {
        String adSdkString = DensityUtil.getMetaValue(context, "ad_sdk_setting");
        if (!TextUtils.isEmpty(adSdkString)) {
            String[] adSdkArray = adSdkString.split("\\|");
            // The string needs at least three pipe-separated fields. For example, "txyyb|a|b"
            // initializes GDT, while "txyyb|a" or a different first field leaves the flag false.
            if (adSdkArray.length > 2 && adSdkArray[0].equals("txyyb")) {
                GDTAction.init(context, adSdkArray[1], adSdkArray[2]);
                // 不输出密钥
                Log.d("GZYSDK", "初始化了广点通sdk" + adSdkArray[1]);
                initialized = true;
            }
        }
    }

    /**
     * 广点通行为上报, 注册和支付同时上报给服务器
     */
    public static void logAction(Context context, String actionKey, JSONObject actionParam) {
        if (initialized) {
            if (actionParam == null) {
                GDTAction.logAction(actionKey);
                Log.d("GZYSDK", "调用了广点通logAction----" + actionKey);
            } else {
                GDTAction.logAction(actionKey, actionParam);
                Log.d("GZYSDK", "调用了广点通logAction----" + actionKey + actionParam.toString());
            }
            if (actionKey.equals("REGISTER")) {
                ServerApi.API.postConvertLog(context, "txyyb", 1, null);
            }
            // Purchase conversions need "order_id". If the key is missing, getString throws, and
            // the server post is skipped after GDT already recorded the action.
            if (actionKey.equals("PURCHASE") && actionParam != null) {
                try {
                    ServerApi.API.postConvertLog(context, "txyyb", 2, actionParam.getString("order_id"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建游戏sdk
     *
     * @param activity 调用方activity
     * @param callback 回调函数
     * @param gameId    游戏id
     * @param channelId 渠道id
     * @param sign      签名密钥
     */
    public static GZYXSDKAPI createGZYSDK(Activity activity, GZYXSDKCallback callback, String gameId, String channelId, String sign) {
        return new YsdkImpl(activity, callback, gameId, channelId, sign);
    }

    /**
     * 获取签名, 签名为空时返回null, 否则返回大写的签名
     */
    public static String getSign(Context context, JSONObject param) {
        String sign = ServerApi.API.buildSign(context, param);
        // A null or empty signature maps to null; any other signature is upper-cased.
        return TextUtils.isEmpty(sign) ? null : sign.toUpperCase();
    }
}
