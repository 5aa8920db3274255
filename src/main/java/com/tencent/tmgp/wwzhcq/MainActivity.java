/*
 * Hosts the web game and ties it to the GZYXSDK: initView creates the SDK object, and the activity
 * forwards lifecycle events, activity results, intents and the back key to it. initData posts a
 * message that calls login 500 ms later. The SDK's loginNotify loads the game URL into the web
 * view only while the static isLogin flag is false, and switchAccountNotify clears that flag
 * before logging in again. pay, submitGameInfo and upGameInfo parse JSON strings from the game and
 * pass them on to the SDK.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;
import com.tencent.tmgp.wwzhcq.weblib.ui.X5WebActivity;
import com.tencent.ysdk.api.YSDKApi;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends X5WebActivity implements GZYXSDKCallback {

    private static final String TAG = "MainActivity";

    /**
     * Static, so it is shared by every instance; initView uses it to let only one live instance
     * own the SDK.
     */
    private static Activity mActivity = null;

    /**
     * Static, so it keeps its value when the activity is recreated in the same process; a new
     * instance does not reload the game on loginNotify until switchAccountNotify resets it.
     */
    private static boolean isLogin = false;

    /**
     * Stays null in a duplicate instance that finishes in initView, which is why every forwarding
     * method checks it first.
     */
    private GZYXSDKAPI mGzyxsdkapi;




    /**
     * Message what 1 starts login; this handler binds to the looper of the thread that constructs
     * the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    login();
                    break;
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void login() {
        if (mGzyxsdkapi != null) {
            Log.d(TAG, "调用了登录---");
            mGzyxsdkapi.login(this);
        }
    }

    @Override
    public void pay(String json) {
        try {
            // JSON is parsed only when the SDK exists, so with no SDK even invalid input is
            // ignored silently.
            if (mGzyxsdkapi != null) {
                JSONObject jsonObject = new JSONObject(json);
                mGzyxsdkapi.pay(this, jsonObject);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            toast("请求参数错误" + json);
        }

    }

    @Override
    public void submitGameInfo(String json) {
        try {
            if (mGzyxsdkapi != null) {
                mGzyxsdkapi.submitData(this, new JSONObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            toast("请求参数错误" + json);
        }
    }

    @Override
    public void upGameInfo(String json) {
        try {
            if (mGzyxsdkapi != null) {
                mGzyxsdkapi.createRole(this, new JSONObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            toast("请求参数错误" + json);
        }
    }

    @Override
    protected View getLayoutResource() {
        // Inflating with a null parent means the root element's layout params in the XML are not
        // applied.
        return LayoutInflater.from(this).inflate(R.layout.activity_main, null);
    }

    /**
     * Only the first instance, or that same instance again, creates the SDK, and so does one that
     * replaces a finished or destroyed first instance. A later instance beside a live one passes
     * its intent to YSDKApi and finishes.
     */
    @Override
    protected void initView() {
        //防止activity被多次初始化
        if (CommonUtils.isInvalid(mActivity) || mActivity.equals(this)) {
            mActivity = this;

            //SDK初始化
            mGzyxsdkapi = GZYXSDK.createGZYSDK(this, this,
                    DensityUtil.getMetaValue(getApplicationContext(), "game_id"),
                    DensityUtil.getMetaValue(getApplicationContext(), "channel_id"),
                    DensityUtil.getMetaValue(getApplicationContext(), "game_scret")
            );

            mGzyxsdkapi.onCreate(this);
            // The launch intent is handled here; later intents arrive through onNewIntent.
            mGzyxsdkapi.handleIntent(getIntent());


        } else {
            // The duplicate instance has no SDK object of its own, so it passes its intent
            // straight to YSDKApi before finishing.
            YSDKApi.handleIntent(getIntent());
            finish();
        }
    }


    @Override
    protected void initData() {
        // login does nothing when the SDK was not created, as in a duplicate instance.
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the back key never finishes the activity by itself; exitGame
        // decides that.
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.exitGame(this);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.handleIntent(intent);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.onPause(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.onDestroy(this);
        }


    }


    @Override
    public void loginNotify(int code, Users users) {
        if (!isLogin) {
            isLogin = true;
            loadWebGame(users.getGame_url());

        }

    }


    @Override
    public void switchAccountNotify(int code) {
        Log.d(TAG, code + "切换账号");
        // Clearing the flag lets the next loginNotify load the game again; loadWebGame destroys
        // the previous view first.
        isLogin = false;
        login();
    }

    @Override
    public void payNotify(int code, String message) {
        Log.d(TAG, code + "支付通知" + message);
        // Only a success code shows a toast; every other code is only logged.
        if (code == CODE_SUCCESS) {
            Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void submitDataNotify(int code, String message) {
        Log.d(TAG, code + "提交用户信息" + message);

    }

    @Override
    public void createRoleNotify(int code, String message) {
        Log.d(TAG, code + "创建角色" + message);

    }


    @Override
    public void exitGame(int code) {
        // Code 0 finishes the activity and ends the whole process; any other code leaves the game
        // running.
        if (code == 0) {
            finish();
            System.exit(0);
        }

    }

}
