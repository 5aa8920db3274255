// Stand-in for GDTAction (ad conversion tracking SDK, not part of this build): it only
// logs what it is given.
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {

    private static final String TAG = "GDTAction";

    public static void init(Context context, String appId, String appKey) {
        Log.d(TAG, "init appId=" + appId);
    }

    public static void logAction(String actionType) {
        Log.d(TAG, "logAction " + actionType);
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        Log.d(TAG, "logAction " + actionType + " " + actionParam);
    }
}
