/*
 * Connects the game-facing SDK interface to the YSDK library: lifecycle calls are forwarded to
 * YSDKApi, and login runs through a dialog whose QQ and WX buttons start a YSDK login. A
 * successful YSDK login leads to a user-info query, and that answer (OnRelationNotify) is posted
 * to the SDK server through SdkApi.API.login before the game's callback receives the user. Payment
 * asks the server for an order: op_type "1" starts a YSDK recharge, and a successful recharge
 * (OnPayNotify) replays pay with the saved parameters, while op_type "2" is reported to the game
 * as paid. Login, wakeup, relation and pay failures mostly fall back to switchAccount, which
 * clears the stored account, logs out of YSDK and notifies the game. onCreate must run before YSDK
 * callbacks can reach this object, because it registers it as the user and crash listener.
 */
package com.melrolor.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.melrolor.sdk.api.ActionCallback;
import com.melrolor.sdk.api.SdkApi;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is both the game's API object and the listener for the login dialog and for YSDK
 * crash, pay and user callbacks, so all those paths share the fields below.
 */
public class YsdkImpl implements GZYXSDKAPI ,LoginDialog.LoginDialogListener,BuglyListener,PayListener,UserListener{
    /**
     * Set only in the constructor; dialogs, toasts and server logins use it, while the Activity
     * arguments of the lifecycle methods are used for that call only and never stored.
     */
    private Activity activity;
    //回调接口
    private GZYXSDKCallback callback;
    private LoginDialog dialog;
    /**
     * Stops showDialog from opening a second dialog; it is cleared only by dismissDialog, which
     * runs after a successful server login.
     */
    private boolean dialogShowing;
    /**
     * Parameters of the most recent pay call, kept so OnPayNotify can call pay again after a
     * recharge; pay adds its keys to this same object, so they are present on the replay.
     */
    private JSONObject pendingPayParams;
    /**
     * The SDK API is initialised with the application context, and with the game, channel and sign
     * values as given.
     */
    public YsdkImpl(Activity activity , GZYXSDKCallback callback ,String gameId , String channelId , String sign){
        this.activity = activity;
        this.callback = callback;
        //初始化api
        SdkApi.API.initSdk(activity.getApplicationContext(), gameId , channelId ,  sign);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before any local check so YSDK sees every result, including ones this class
        // also handles.
        YSDKApi.onActivityResult(requestCode, resultCode, data);
        // 34 is the request code exitGame passes to startGzyxActivity; the exit screen must also
        // return 34 as resultCode, and a missing result extra is reported as 1.
        if (requestCode == 34 && resultCode == 34) {
            if (data != null && callback != null) {
                int result = data.getIntExtra("ACTIVITY_SEND_DATA", 1);
                callback.exitGame(result);
            }
        }
    }

    @Override
    public void onRestart(Activity activity) {
        YSDKApi.onRestart(activity);
    }

    @Override
    public void onCreate(Activity activity) {
        //初始化YSDKApi
        YSDKApi.onCreate(activity);
        //设置YSDK回调监听器
        YSDKApi.setUserListener(this);
        YSDKApi.setBuglyListener(this);
        Logger.log("**********初始化了应用宝sdk*********");
    }

    @Override
    public void handleIntent(Intent intent) {
        YSDKApi.handleIntent(intent);
    }


    @Override
    public void onResume(Activity activity) {
        YSDKApi.onResume(activity);
        // START_APP is logged on every resume when either the version from DeviceInfo or the
        // device is below M; from M up on both, it is logged only once READ_PHONE_STATE is
        // granted, so a resume without the grant logs nothing.
        if (DeviceInfo.getSdkVersion(activity.getApplicationContext()) >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                GZYXSDK.logAction(activity.getApplicationContext(), "START_APP", null);
            }
        } else {
            GZYXSDK.logAction(activity.getApplicationContext(), "START_APP", null);
        }
    }

    @Override
    public void onPause(Activity activity) {
        YSDKApi.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        YSDKApi.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        YSDKApi.onDestroy(activity);
    }

    @Override
    public void resultPermissions(Activity activity  , String[] permissions) {
        // Hands permission results to SdkApi unchanged.
        SdkApi.API.setPermissions(activity, permissions);
    }

    @Override
    public void login(Activity activity) {
        // When CommonUtils reports a logged-in user, nothing happens and the game gets no callback
        // from this call.
        if (!CommonUtils.isLoggedIn()) {
            //弹出对话框
            showDialog() ;
            //初始化游戏
            ServerApi.API.initGame(activity.getApplicationContext(), new ActionCallback() {
                @Override
                public void onSuccess(int actionId, String message) {
                }
                @Override
                public void onFailure(int errorCode, String message) {
                }
            });

        }
    }

    /**
     * Uses the stored activity, not the one passed to login, and does nothing while the activity
     * is invalid or a dialog is already up.
     */
    private void showDialog(){
        if(!CommonUtils.isInvalid(activity) && !dialogShowing){
            dialogShowing = true;
            dialog = new LoginDialog(activity ,this );
            dialog.show();
        }
    }

    /**
     * The flag is reset even when no dialog exists, so a later showDialog is never blocked.
     */
    private void dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        dialogShowing = false;
    }

    @Override
    public void switchAccount() {
        // Does nothing when no activity is held; otherwise the local account is cleared before the
        // YSDK logout, and the game is told CODE_SUCCESS. It does not show the login dialog.
        if (activity != null) {
            //清除用户信息
            AccountManager.getInstance().clearAccount(activity.getApplicationContext());
            //切换账号需要注销，登录态已经无效
            Logger.log("调用了切换账号-------------");
            YSDKApi.logout();
            if( callback != null ){
                callback.switchAccountNotify(GZYXSDKCallback.CODE_SUCCESS);
            }
        }
    }

    @Override
    public Users getUserInfo(Context context) {
       return  SdkApi.API.getCurrentUser(context);
    }

    @Override
    public void pay(Activity activity, JSONObject params) {
        // Saved before the keys below are added; the caller's own object is changed in place.
        pendingPayParams = params;
        // Every early return and both server callbacks dismiss this loading view.
        SdkApi.API.showLoading(activity);
        try {
            params.put("gzordertype", "yyb_pay");
            params.put("isDirect" , "1");
            //查询登录态
            UserLoginRet ret = new UserLoginRet();
            YSDKApi.getLoginRecord(ret);
            // A login record flag of 0 means a valid login, as in getCurrentPlatform; anything
            // else aborts the payment with no server call and no payNotify.
            if(ret.flag != 0){
                SdkApi.API.dismissLoading();
                switchAccount();
                return;
            }
            ePlatform currentPfEnum = ePlatform.getEnum(ret.platform);
            // Only QQ and WX logins may pay; any other platform, including None, switches account
            // instead.
            boolean isPayAccount = (currentPfEnum == ePlatform.QQ || currentPfEnum == ePlatform.WX);
            if(!isPayAccount){
                SdkApi.API.dismissLoading();
                switchAccount() ;
                return;
            }

            params.put("openid" , ret.open_id);
            params.put("pf" , ret.pf);
            params.put("pfkey",ret.pf_key);
            // QQ sends its pay token as openkey, while WX sends its access token.
            if ( currentPfEnum == ePlatform.QQ) {
                params.put("openkey", ret.getPayToken());
                params.put("account_type", "qq");
            }else{
                params.put("openkey", ret.getAccessToken());
                params.put("account_type", "wx");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server's data.op_type chooses the path: "1" recharge, "2" already paid, anything
        // else shows the top-level msg.
        SdkApi.API.payOrder(activity, params , new ActionCallback() {
            @Override
            public void onSuccess(int actionId, String message) {
                SdkApi.API.dismissLoading();
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    JSONObject subJsonObject = jsonObject.getJSONObject("data");
                    if( !subJsonObject.isNull("op_type")){
                        String payType = subJsonObject.getString("op_type");
                        if ("1".equals(payType)) {
                            try {
                                Logger.log("调用腾讯支付"+subJsonObject);
                                // Zone and amount come from the server response; the recharge
                                // result is delivered to OnPayNotify on this object.
                                YSDKApi.recharge(subJsonObject.getString("zoneid"), subJsonObject.getString("total_fee") , false ,  null, "ysdkExt", YsdkImpl.this);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if ("2".equals(payType)) {
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("total_fee", params.getInt("total_fee") / 100);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if( callback != null ){
                                callback.payNotify(GZYXSDKCallback.CODE_SUCCESS , jo.toString());
                                // PURCHASE is logged only when a callback exists, and its value
                                // keeps the fen amount, e.g. 650, not the divided one.
                                if(YsdkImpl.this.activity != null ){
                                    //支付记录
                                    JSONObject purchaseData = new JSONObject();
                                    //充值金额，单位分
                                    purchaseData.put("value", params.getInt("total_fee"));
                                    //有订单号时一并上报
                                    if( !subJsonObject.isNull("order_id")){
                                        purchaseData.put("order_id",subJsonObject.getString("order_id"));
                                    }
                                    GZYXSDK.logAction(YsdkImpl.this.activity.getApplicationContext() , "PURCHASE" , purchaseData );
                                }
                            }
                        } else {
                            // When op_type is absent nothing is shown or reported; the loading
                            // view is already gone.
                            if( !jsonObject.isNull("msg")){
                                showToast(jsonObject.getString("msg"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body is not JSON or lacks data, or a required field is
                    // missing.
                    showToast("支付参数有误" + params);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // The failure message is parsed as JSON for err_msg; if that fails, the raw
                // message is shown instead.
                SdkApi.API.dismissLoading();
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    showToast(jsonObject.getString("err_msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(message);
                }
            }
        });
    }

    @Override
    public void submitData(Context context, JSONObject submitInfo) {
        // Maps the server outcome to CODE_SUCCESS or CODE_FAILURE and passes the message through;
        // with no callback the result is dropped.
        SdkApi.API.recordGame(context, submitInfo , new ActionCallback() {
            @Override
            public void onSuccess(int actionId, String message) {
                if( callback != null ){
                    callback.submitDataNotify(GZYXSDKCallback.CODE_SUCCESS , message);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if( callback != null ){
                    callback.submitDataNotify(GZYXSDKCallback.CODE_FAILURE , message);
                }
            }
        });
    }

    @Override
    public void createRole(Context context, JSONObject params) {
        // Same pattern as submitData, reported through createRoleNotify.
        SdkApi.API.createRole(context, params , new ActionCallback() {
            @Override
            public void onSuccess(int actionId, String message) {
                if( callback != null ){
                    callback.createRoleNotify(GZYXSDKCallback.CODE_SUCCESS , message);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if( callback != null ){
                    callback.createRoleNotify(GZYXSDKCallback.CODE_FAILURE , message);
                }
            }
        });
    }


    @Override
    public void exitGame(Activity activity) {
        // 34 selects the exit screen and is also the request code, so its answer returns through
        // onActivityResult.
        startGzyxActivity(activity, 34 , null);
    }

    /**
     * showTag is both the fragment selector extra and the request code, which lets
     * onActivityResult match the reply by that one number.
     */
    private void startGzyxActivity(Activity activity ,int showTag , String sendData) {
        if (activity != null) {
            Intent intent = new Intent();
            //跳转到GZYXActivity并显示指定的fragment
            intent.setClassName(activity.getPackageName(), "com.melrolor.sdk.ui.GZYXActivity");
            intent.putExtra("SHOW_TAG_FRAGMENT", showTag);
            //发送到GZYXActivity的数据
            intent.putExtra("ACTIVITY_SEND_DATA", sendData);
            //防止活动栈中的重叠
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivityForResult(intent, showTag);
        }
    }

    private void showToast(String msg) {
        if (activity != null) {
            // Uses the application context; no toast appears when no activity is held.
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }


    //QQ登陆按钮
    @Override
    public void onQqClick() {
        // When already logged in with QQ, login is skipped and user info is queried directly,
        // leading straight to OnRelationNotify; otherwise the login result arrives first in
        // OnLoginNotify.
        ePlatform currentPfEnum = getCurrentPlatform();
        if (ePlatform.QQ == currentPfEnum) {
            Logger.log("已QQ登录，查询登录信息");
            YSDKApi.queryUserInfo(ePlatform.QQ);
        } else {
            Logger.log("调用qq登录*****");
            YSDKApi.login(ePlatform.QQ);
        }

    }

    //WX登陆按钮
    @Override
    public void onWxClick() {
        // Same as onQqClick for WX.
        ePlatform currentPfEnum = getCurrentPlatform();
        if (ePlatform.WX == currentPfEnum) {
            Logger.log("已wx登录，查询登录信息");
            YSDKApi.queryUserInfo(ePlatform.WX);
        } else {
            Logger.log("调用wx登录*****");
            YSDKApi.login(ePlatform.WX);
        }
    }

    //客服按钮
    @Override
    public void onKefuClick() {
        // Opens the user center only when an activity is held.
        if (activity != null ){
            SdkApi.API.openUserCenter(activity);
        }
    }

    //bugly崩溃时附加的信息
    @Override
    public String OnCrashExtMessageNotify() {
        Logger.log("OnCrashExtMessageNotify called");
        Date nowTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Appends the time this notification ran, formatted as yyyy-MM-dd HH:mm:ss in the device's
        // default zone.
        return "new Upload extra crashing message for bugly on " + sdf.format(nowTime);
    }

    //bugly崩溃时附加的数据
    @Override
    public byte[] OnCrashExtDataNotify() {
        // No extra binary data is attached to crash reports.
        return new byte[0];
    }

    /**
     * 使用ysdk登录
     *
     * @return 是否使用的ysdk登录
     */
    private boolean queryYsdkLoginInfo() {
        // Returns false only when the current platform is neither QQ nor WX, which includes None
        // when no valid login record exists.
        boolean result = true;
        Logger.log("使用应用宝YSDK登录**************");
        //查询登录态
        ePlatform currentPfEnum = getCurrentPlatform();
        if (currentPfEnum == ePlatform.QQ) {
            Logger.log("****应用宝获取QQ登录用户消息***");
            YSDKApi.queryUserInfo(ePlatform.QQ);
        } else if (currentPfEnum == ePlatform.WX) {
            Logger.log("****应用宝获取微信登录用户消息***");
            YSDKApi.queryUserInfo(ePlatform.WX);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 获取当前登录的平台
     *
     * @return 获得的用户平台，未登录时为None
     */
    private ePlatform getCurrentPlatform() {
        // Stays None unless the login record is valid.
        ePlatform result = ePlatform.None;
        //获取登录态
        UserLoginRet ret = new UserLoginRet();
        YSDKApi.getLoginRecord(ret);
        if (ret.flag == 0) {
            //用户已经登录，用根据登录得到的平台判断
            result = ePlatform.getEnum(ret.platform);
        }
        return result;
    }


    //登陆结果，对应qq登录和微信登录
    @Override
    public void OnLoginNotify(UserLoginRet ret) {
        String errMsg = null;
        Logger.log("调用ysdk登录结果=" + Looper.getMainLooper().getThread() + "|" + Thread.currentThread() + "|" + ret.toString());
        // Each failure case sets errMsg, which the block at the end turns into a toast plus
        // account switch.
        switch (ret.flag) {
            case 0:   //调用登录接口成功
                Logger.log("登录成功");
                //判断用哪个登录
                boolean ysdkLogin = queryYsdkLoginInfo();
                if (!ysdkLogin) {
                    errMsg = "登录异常，请选择qq或微信登录";
                }
                break;
            case 1001: //QQ登录被取消
                Logger.log("已取消授权登录");
                //提示消息
                errMsg = "已取消授权登录";
                break;
            case 1002:  //QQ登录失败
                //提示消息
                errMsg = "QQ登录失败，请重试1";
                Logger.log("QQ登录失败，请重试");
                break;
            case 1003: //QQ登录过程中发生网络异常
                //提示消息
                errMsg = "网络异常，请检查网络";
                Logger.log("QQ登录异常，请重试");
                break;
            case 1004: //手机未安装手Q
                //提示消息
                errMsg = "手机未安装手Q，请安装后重试";
                Logger.log("手机未安装手Q，请安装后重试");
                break;
            case 1005: //手机手Q版本太低
                //提示消息
                errMsg = "手机手Q版本太低，请升级后重试";
                Logger.log("手机手Q版本太低，请升级后重试");
                break;
            case 2000: //手机未安装微信
                errMsg = "手机未安装微信，请安装后重试";
                Logger.log("手机未安装微信，请安装后重试");
                break;
            case 2001: //手机微信版本太低
                errMsg = "手机微信版本太低，请升级后重试";
                Logger.log("手机微信版本太低，请升级后重试");
                break;
            case 2002:  //用户取消微信授权
                Logger.log("用户取消授权，请重试");
                errMsg = "已取消授权登录";
                break;
            case 2003:  //用户拒绝微信授权
                Logger.log("用户拒绝了授权，请重试");
                errMsg = "已取消授权登录";
                break;
            case 2004:   //微信登录失败
                errMsg = "微信登录失败，请重试";
                Logger.log("微信登录失败，请重试");
                break;
            case 3100:  //未登录或登录已过期，不提示
                Logger.log("您尚未登录或者之前的登录已过期，请重试");
                // An empty message makes the final block skip, so this case shows nothing and does
                // not switch account.
                errMsg = "";
                break;
            case 3101:  //用户未实名认证
                errMsg = "您的账号没有进行实名认证，请实名认证后重试";
                Logger.log("您的账号没有进行实名认证，请实名认证后重试");
                break;
            // Unknown flags switch account at once without a toast; errMsg stays null, so the
            // final block does not switch a second time.
            default:
                // 其他失败，切换账号
                switchAccount();
                break;
        }

        // A non-empty errMsg shows the toast, switches account and dismisses loading; with no
        // activity none of this happens.
        if (!TextUtils.isEmpty(errMsg) && activity != null) {
            showToast(errMsg);
            //切换账号
            switchAccount();
            SdkApi.API.dismissLoading();
        }
    }

    @Override
    public void OnWakeupNotify(WakeupRet ret) {
        Logger.log("-------OnWakeupNotify----------------");
        Logger.log("flag:" + ret.flag);
        Logger.log("msg:" + ret.msg);
        Logger.log("platform:" + ret.platform);

        // 3302 needs no action here because the login result follows in OnLoginNotify; every other
        // flag shows a toast and switches account.
        if (3302 == ret.flag) {
            Logger.log("用拉起的账号登录，登录结果在OnLoginNotify()中回调");
        } else if (ret.flag == 3303) { // 拉起的账号与当前登录账号不同
            Logger.log("diff account");
            // 游戏需要作出相应的提示，并登出游戏
            showToast("登录已过期，请重新登录1");
            //切换账号
            switchAccount();
        } else if (ret.flag == 3301) {// 需要重新登录
            showToast("登录已过期，请重新登录2");
            //切换账号
            switchAccount();
            Logger.log("need login");
        } else {
            // 游戏需要作出相应的提示，并登出游戏
            showToast("登录已过期，请重新登录3");
            //切换账号
            switchAccount();
            Logger.log("logout");
        }
    }

    @Override
    public void OnRelationNotify(UserRelationRet ret) {
        Logger.log("OnRelationNotify**********************************");
        //查询登录态
        UserLoginRet loginRet = new UserLoginRet();
        YSDKApi.getLoginRecord(loginRet);
        // The login record is checked again here, because this callback may also come from a
        // direct query in onQqClick or onWxClick.
        if(loginRet.flag != 0 ){
            showToast("登录已过期1，请重新登录");
            //切换账号
            switchAccount();
            return;
        }
        ePlatform currentPfEnum = ePlatform.getEnum(loginRet.platform);
        boolean isOkAccount = (currentPfEnum == ePlatform.QQ || currentPfEnum == ePlatform.WX);
        if(!isOkAccount){
            showToast("登录已过期2，请重新登录");
            //切换账号
            switchAccount();
            return;
        }
        // An empty or missing persons list cannot be sent to the server, so the account is
        // switched instead.
        if (ret.persons == null || ret.persons.size() <= 0) {
            showToast("登录已过期3，请重新登录");
            //切换账号
            switchAccount();
            return;
        }
        // Only the first entry is used; any further entries are ignored.
        PersonInfo person = ret.persons.firstElement();
        Logger.log("OnRelationNotify*****" + person.toString());
        //给服务器提交平台消息
        JSONObject data = new JSONObject();
        try {
            data.put("openid", person.openId);
            data.put("nickname", person.nickName);
            String gender = person.gender;
            // Gender text maps to "1" for 男, "2" for 女, and "0" for anything else, including null.
            if ("男".equals(gender)) {
                data.put("sex", "1");
            } else if ("女".equals(gender)) {
                data.put("sex", "2");
            } else {
                data.put("sex", "0");
            }
            data.put("country", person.country);
            data.put("province", person.province);
            data.put("headimgurl", person.pictureLarge);
            if (currentPfEnum == ePlatform.QQ) {
                // QQ adds unionid only when userId is non-empty and not "NONE", and also sends the
                // access token; WX always adds unionid and sends no token.
                if ( !TextUtils.isEmpty(person.userId) && !person.userId.equals("NONE") ){
                    data.put("unionid", person.userId);
                }
                data.put("access_token" , loginRet.getAccessToken());
                data.put("source" , "QQ");
            }else{
                data.put("unionid", person.userId);
                data.put("source" , "WX");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without an activity the platform data is built but never sent, and the dialog stays
        // open.
        if (activity != null ){
            SdkApi.API.showLoading(activity);

            SdkApi.API.login(activity , data, new ActionCallback() {
                @Override
                public void onSuccess(int actionId, String message) {
                    // Loading and dialog are closed first, so the dialog can be shown again by a
                    // later login call.
                    SdkApi.API.dismissLoading();
                    //关闭掉dialog
                    dismissDialog();
                    //如果ysdk登录成功了
                    if ( callback != null && activity != null ) {
                        // The user is read from what SdkApi stored after this login; if none is
                        // found the game gets no loginNotify.
                        Users users =SdkApi.API.getCurrentUser(activity.getApplicationContext());
                        if( users != null ){
                            //回调给用户组件
                            callback.loginNotify( GZYXSDKCallback.CODE_SUCCESS, users);
                            //新注册用户上报注册事件
                            if( users.is_register()){
                                // REGISTER is logged only for users the server marks as newly
                                // registered.
                                GZYXSDK.logAction(activity.getApplicationContext() , "REGISTER" , null );
                            }
                            // Tapping the bar switches account.
                            SdkApi.API.showSwitchAccountBar(activity, "用户"+users.getUser_id()+"，登录成功！", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //切换账号
                                    switchAccount();
                                }
                            });
                        }
                    }
                }
                @Override
                public void onFailure(int errorCode, String message) {
                    // Only the loading view is closed; the dialog stays up and dialogShowing stays
                    // true, so the user can pick QQ or WX again.
                    SdkApi.API.dismissLoading();
                }
            });
        }
    }


    //支付结果回调
    @Override
    public void OnPayNotify(PayRet ret) {

        Logger.log("OnPayNotify=" + ret.toString());
        String errMsg = null;
        // ret.ret 0 means the recharge call itself succeeded and payState gives the result;
        // otherwise ret.flag is checked.
        if (ret.ret == 0) {  //调用支付接口成功
            switch (ret.payState) {
                // Unknown and cancelled results (-1 and 1) are only logged; no message is shown.
                case -1://用户支付结果未知
                    Logger.log( "用户支付结果未知，建议查询余额：" + ret.toString());
                    break;
                case 0: //用户支付成功
                    Logger.log( "用户支付成功，支付金额" + ret.realSaveNum + ";使用渠道：" + ret.payChannel
                            + ";发货状态：" + ret.provideState + ";业务类型：" + ret.extendInfo + ";建议查询余额：" + ret.toString());
                    //支付成功，再次走支付流程
                    if( activity != null ){
                        // Replaying pay sends the saved parameters to the server again, whose
                        // op_type then decides whether to recharge again or report the payment.
                        pay(activity, pendingPayParams);
                    }
                    // Returns so the toast check at the end is skipped.
                    return;
                case 1:  //用户取消支付
                    Logger.log( "用户取消支付：" + ret.toString());
                    break;
                case 2:
                    errMsg = "支付异常";
                    Logger.log( "支付异常" + ret.toString());
                    break;
                default:
                    break;
            }
        } else {
            switch (ret.flag) {
                // The toast is shown here directly and errMsg stays null, so only one message
                // appears.
                case 3100: //登录态过期
                    Logger.log( "登陆态过期，请重新登陆：" + ret.toString());
                    showToast("登录过期，请重新登陆");
                    //切换账号
                    switchAccount();
                    break;
                case 4001:  //用户取消支付
                    Logger.log( "用户取消支付：" + ret.toString());
                    break;
                case 4002:  //支付参数错误
                    Logger.log( "支付失败，参数错误" + ret.toString());
                    errMsg = "支付失败，参数错误";
                    break;
                default:
                    errMsg = "支付异常";
                    Logger.log( "支付异常" + ret.toString());
                    break;
            }
        }
        // Only cases that set errMsg reach the user; cancellations and unknown states stay silent.
        if (!TextUtils.isEmpty(errMsg)) {
            showToast(errMsg);
        }
    }
}
