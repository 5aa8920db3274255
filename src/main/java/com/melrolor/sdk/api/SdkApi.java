/*
 * Exposes the SDK's public entry points through one enum instance, API, which forwards game calls
 * to ServerApi and, for login, payment and role calls, reports back through ActionCallback with
 * stype 0 on success and -1 on failure. initSdk must run first: it stores game and channel
 * identifiers in AccountManager, sets logging, and fetches init data that may open an update page.
 * A successful login saves the user, reloads user info, then fetches pop messages and shows them
 * one at a time as dialogs or pages. The enum also keeps one loading dialog and can overlay a
 * sliding switch-account bar on an activity's window.
 */
package com.melrolor.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.network.JsonResponseHandler;
import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.ui.view.AlertDialog;
import com.melrolor.sdk.api.ui.view.AlertInfo;
import com.melrolor.sdk.api.ui.view.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外提供的接口模块
 */
public enum SdkApi {
    /**
     * The single enum constant makes API a process-wide singleton, so loadingDialog is shared by
     * every caller.
     */
    API;

    /**
     * Holds the dialog opened by showLoading until dismissLoading clears it; at most one is kept,
     * because showLoading dismisses any earlier one first.
     */
    private LoadingDialog loadingDialog;

    /**
     * Identifiers are only written when game_id or channel_id is missing from AccountManager, so
     * once both are stored, later calls ignore the passed arguments; the sign is written alongside
     * them under gzyx_sign.
     */
    public void initSdk(final Context context, String gameId, String channelId,  final String sign){
        // 如果之前已保存了 game_id 和 channel_id，则不用再赋值
        if (CommonUtils.isEmpty(AccountManager.getInstance().getString(context, "game_id"))
                || CommonUtils.isEmpty(AccountManager.getInstance().getString(context, "channel_id"))){
            // If either argument is empty, all three values come from manifest meta-data, so a
            // half-filled call falls back entirely rather than field by field.
            if (CommonUtils.isEmpty(gameId) || CommonUtils.isEmpty(channelId)){ // 如果值为空就用默认值
                AccountManager.getInstance().putString(context, "game_id", DensityUtil.getMetaValue(context, "game_id_value")); // GAME_ID
                AccountManager.getInstance().putString(context, "channel_id", DensityUtil.getMetaValue(context, "channel_id_value")); // CHANNEL_ID
                AccountManager.getInstance().putString(context, "gzyx_sign", DensityUtil.getMetaValue(context, "game_scret_value"));
            }else{
                AccountManager.getInstance().putString(context, "game_id", gameId); // GAME_ID
                AccountManager.getInstance().putString(context, "channel_id", channelId); // CHANNEL_ID
                AccountManager.getInstance().putString(context, "gzyx_sign", sign);
            }

            // 如果有渠道文件，则用渠道文件的值替换
            String ch = readChannel(context);
            // Applied after both branches, so a non-empty CHANNEL in channel.ini overrides both
            // the argument and the meta-data value.
            if (!CommonUtils.isEmpty(ch)){
                AccountManager.getInstance().putString(context, "channel_id", ch);
            }

            // 广告用到的參數
            String adUrl = DensityUtil.getMetaValue(context,"ad_url_id");
            // ad_url_id is stored only when the meta-data has a value; an empty one leaves any
            // earlier stored value unchanged.
            if (!CommonUtils.isEmpty(adUrl)) {
                AccountManager.getInstance().putString(context,"ad_url_id",adUrl);
            }
        }

        // 设置 Logger
        Logger.enabled = AccountManager.getInstance().isDebug(context);

        // 初始化获取接口api
        ServerApi.API.fetchDynamicInitData(context, true, new ActionCallback() {
            @Override
            public void onSuccess(int stype, String data) {
                // 有更新时打开更新页面
                try {
                    // This check runs on every initSdk call, because the init fetch sits outside
                    // the identifier block; optJSONObject returns null when app_setting is absent
                    // or not an object.
                    JSONObject setting = new JSONObject(data).optJSONObject("app_setting");
                    // The page opens only if download_url is non-empty and version differs from
                    // the installed app version; for example, a server version of 2.1 against an
                    // installed 2.0 opens it, and so does any other difference, including an older
                    // server version.
                    if (setting != null && !CommonUtils.isEmpty(setting.optString("download_url"))
                            && !setting.optString("version").equals(DensityUtil.getAppVersion(context))) {
                        Intent intent = new Intent();
                        intent.setClassName(context.getPackageName(), "com.melrolor.sdk.ui.GZYXActivity");
                        // The page number 35 and the setting JSON go in the same extras that
                        // startGzyxActivity uses.
                        intent.putExtra("SHOW_TAG_FRAGMENT", 35);
                        intent.putExtra("ACTIVITY_SEND_DATA", setting.toString());
                        // NEW_TASK is needed because context may be an application context rather
                        // than an activity, and Android refuses to start an activity from a
                        // non-activity context without it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } catch (JSONException e) {
                    // A malformed init response is only logged; no update page opens and nothing
                    // reaches the caller.
                    e.printStackTrace();
                }
            }

            // Failures of the init fetch are ignored.
            @Override
            public void onFailure(int stype, String message) {

            }
        });
    }

    /**
     * 获取assets中channel.ini文件里CHANNEL的值
     */
    private String readChannel(Context mContext){
        // Stays null if channel.ini cannot be opened and becomes an empty string if the file has
        // no CHANNEL key; initSdk treats both as no override.
        String ch = null;

        InputStream inputStream = null;
        try {
            inputStream = mContext.getResources().getAssets().open("channel.ini");
            Properties props = new Properties();
            props.load(inputStream);

            ch = props.getProperty("CHANNEL", "");  // 如果没找到渠道，默认为""
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing sits in finally so the asset stream is released even when load throws.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return ch;
    }

    /**
     * 登录
     */
    public void login(final Activity act, JSONObject params, final ActionCallback listener){
        ServerApi.API.postLogin(act.getApplicationContext(), params, new JsonResponseHandler<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject object) {
                return object;
            }

            @Override
            protected void onSuccess(JSONObject data) {
                // 保存用户信息
                AccountManager.getInstance().saveUserInfo(act.getApplicationContext(), data);
                // User info is saved before the listener runs, so getCurrentUser already returns
                // the new user inside the caller's onSuccess.
                listener.onSuccess(0, data.toString());

                // Runs after the listener, so popups follow the game's own handling of the login
                // result.
                refreshThenShowPopups(act);
            }

            @Override
            protected void onError(JSONObject data) {
                // Server error bodies reach the caller as JSON text, while the string overload
                // passes its message unchanged; both use stype -1.
                listener.onFailure(-1, data.toString());
            }

            @Override
            protected void onError(String error) {
                listener.onFailure(-1, error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * 支付
     */
    public void payOrder(Activity act, JSONObject params, final ActionCallback listener){
        // Same callback mapping as login, but nothing is saved and no popups follow.
        ServerApi.API.postPayOrder(act.getApplicationContext(), params, new JsonResponseHandler<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject object) {
                return object;
            }

            @Override
            protected void onSuccess(JSONObject data) {
                listener.onSuccess(0,data.toString());
            }

            @Override
            protected void onError(JSONObject data) {
                listener.onFailure(-1, data.toString());
            }

            @Override
            protected void onError(String error) {
                listener.onFailure(-1, error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * 记录角色信息
     */
    public void recordGame(Context context, JSONObject params, final ActionCallback listener){

        // recordGame and createRole take a plain Context, unlike login and payOrder, and only
        // forward results.
        ServerApi.API.postGameRecord(context, params, new JsonResponseHandler<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject object) {
                return object;
            }

            @Override
            protected void onSuccess(JSONObject data) {
                listener.onSuccess(0, data.toString());
            }

            @Override
            protected void onError(JSONObject data) {
                listener.onFailure(-1, data.toString());
            }

            @Override
            protected void onError(String error) {
                listener.onFailure(-1, error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * 创建角色信息
     */
    public void createRole(Context context, JSONObject params, final ActionCallback listener){
        ServerApi.API.postCreateRole(context, params, new JsonResponseHandler<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject object) {
                return object;
            }

            @Override
            protected void onSuccess(JSONObject data) {
                listener.onSuccess(0, data.toString());
            }

            @Override
            protected void onError(JSONObject data) {
                listener.onFailure(-1, data.toString());
            }

            @Override
            protected void onError(String error) {
                listener.onFailure(-1, error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * 显示等待框
     */
    public void showLoading(Context context){
        // A null context does nothing and leaves any open dialog showing.
        if (context != null) {
            // Dismissing first keeps a single referenced dialog, so an older one cannot stay on
            // screen without a handle to close it.
            dismissLoading();
            // The user can cancel with back but not by tapping outside; a dialog cancelled that
            // way stays referenced until dismissLoading or the next showLoading.
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .build();
            loadingDialog.show();
        }
    }

    /**
     * 取消等待框
     */
    public void dismissLoading(){
        // A second call does nothing, because the field is cleared after dismissing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 设置或申请权益权限
     * @param act        调用此方法的activity
     * @param permissions 设置或申请权益权限的字符数组
     */
    public void setPermissions(Activity act, String[] permissions) {
        // The permissions are stored as a set, so duplicates collapse, before page 38 is opened.
        AccountManager.getInstance().setCustomPermissions(act.getApplicationContext(), new HashSet<>(Arrays.asList(permissions)));
        startGzyxActivity(act, 38, null);
    }

    /**
     * 打开用户中心
     * @param act            调用此方法的activity
     */
    public void openUserCenter(Activity act){
        // Opens page 37 with no data; the result comes back to the activity with request code 37.
        startGzyxActivity(act, 37, null);
    }

    /**
     * 获取当前登录的用户信息
     */
    public Users getCurrentUser(Context context) {
        // Returns null when no user info is stored.
        JSONObject jdata = AccountManager.getInstance().getUserInfo(context);
        if (jdata != null) {
            try {
                Users user = new Users();
                // user_id is mandatory: if it is missing, getString throws and the method returns
                // null instead of a partial user.
                user.setUserId(jdata.getString("user_id"));
                // isNull is true both for absent keys and JSON null, so such fields stay unset on
                // the Users object.
                if (!jdata.isNull("nickname")) {
                    user.setNickname(jdata.getString("nickname"));
                }
                if (!jdata.isNull("game_url")) {
                    user.setGameUrl(jdata.getString("game_url"));
                }
                if (!jdata.isNull("source")) {
                    user.setSource(jdata.getString("source"));
                }
                if (!jdata.isNull("headimgurl")) {
                    user.setHeadImgUrl(jdata.getString("headimgurl"));
                }
                if (!jdata.isNull("verifytime")) {
                    user.setVerifyTime(jdata.getString("verifytime"));
                }
                if (!jdata.isNull("verifysign")) {
                    user.setVerifySign(jdata.getString("verifysign"));
                }
                if (!jdata.isNull("idcard_status")) {
                    user.setIdcardStatus(jdata.getString("idcard_status"));
                }
                if (!jdata.isNull("idcard_force_verify")) {
                    user.setIdcardForceVerify(jdata.getString("idcard_force_verify"));
                }
                if (!jdata.isNull("timestamp")) {
                    user.setTimestamp(jdata.getString("timestamp"));
                }
                if (!jdata.isNull("is_register")) {
                    // getBoolean throws when the value is neither a boolean nor a "true"/"false"
                    // string, which also makes the whole method return null.
                    user.setRegister(jdata.getBoolean("is_register"));
                }
                if (!jdata.isNull("reg_id")) {
                    user.setRegId(jdata.getString("reg_id"));
                }

                return user;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 启动打开GZYXActivity
     * @param act         调用此方法的activity
     * @param actionType  需要打开的页面类型
     * @param sendData    传入发送的数据
     */
    private void startGzyxActivity(Activity act, int actionType, String sendData){
        // A null activity opens nothing.
        if (act != null) {
            Intent intent = new Intent();
            intent.setClassName(act.getPackageName(),
                    "com.melrolor.sdk.ui.GZYXActivity");
            intent.putExtra("SHOW_TAG_FRAGMENT", actionType);
            intent.putExtra("ACTIVITY_SEND_DATA", sendData);
            // CLEAR_TOP brings an existing instance of that activity to the top of the task
            // instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // actionType serves both as the page selector extra and as the request code, so the
            // caller can tell results apart by page number.
            act.startActivityForResult(intent, actionType);
        }
    }

    /**
     * 调取重新获取用户信息，然后再弹窗
     * @param act      调用此方法的activity
     */
    private void refreshThenShowPopups(final Activity act){
        // Popups follow whatever the reload returns, so a failed refresh never blocks them.
        ServerApi.API.loadUserInfo(act.getApplicationContext(), true, new ActionCallback() {
            @Override
            public void onSuccess(int stype, String message) {
                showPopups(act);
            }

            @Override
            public void onFailure(int stype, String message) {
                showPopups(act); // 失败也需要调用弹窗
            }
        });
    }

    /**
     * 显示弹窗
     * @param act    调用此方法的activity
     */
    private void showPopups(final Activity act){
        ServerApi.API.getPopMessages(act.getApplicationContext(), new JsonResponseHandler<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject object) {
                return object;
            }

            @Override
            protected void onSuccess(JSONObject data) {
                // Nothing shows unless the response holds a data object with a non-empty pop
                // array; an entry that is not an object throws and drops the whole queue.
                if (!data.isNull("data")){
                    try {
                        JSONObject jData = data.getJSONObject("data");
                        if (jData != null){
                            try {
                                if (!jData.isNull("pop")){
                                    JSONArray jPops = jData.getJSONArray("pop");
                                    if (jPops != null && jPops.length() > 0){
                                        // Entries are copied into a mutable list because
                                        // showPopupQueue consumes it from the front.
                                        ArrayList<JSONObject> popups = new ArrayList<JSONObject>();
                                        for (int i=0; i<jPops.length(); i++){
                                            popups.add(jPops.getJSONObject(i));
                                        }
                                        showPopupQueue(act, popups);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onError(JSONObject data) {

            }

            @Override
            protected void onError(String error) {

            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * 显示弹窗队列数组
     * @param act          act
     * @param popups    JSONObject队列
     */
    private void showPopupQueue(final Activity act, final ArrayList<JSONObject> popups){
        // The queue stops when the list is empty or CommonUtils.isInvalid reports the activity,
        // which also ends the chain continued from onConfirm.
        if (!CommonUtils.isInvalid(act)
                && popups != null
                && popups.size() > 0){
            // 从popups获取，并移动删除要显示的队列
            JSONObject popInfo = null;
            try {
                popInfo = popups.get(0);

                // Each entry is marked read as soon as it is taken, before it is shown, and the
                // outcome of that request is ignored; an entry without id throws and stops the
                // queue.
                ServerApi.API.markPopMessageRead(act.getApplicationContext(), popInfo.getString("id"), new JsonResponseHandler<Object>() {
                    @Override
                    protected Object parse(JSONObject object) {
                        return object;
                    }

                    @Override
                    protected void onSuccess(Object data) {

                    }

                    @Override
                    protected void onError(JSONObject data) {

                    }

                    @Override
                    protected void onError(String error) {

                    }

                    @Override
                    protected void onFinish() {

                    }
                });

                // open_way defaults to 1 when absent or null; only the value 2 opens a page, every
                // other value shows a dialog.
                int openWay = !popInfo.isNull("open_way") ? popInfo.getInt("open_way") : 1;

                // In this branch the entry is not removed and no further entry is shown, so the
                // rest of the list is left as it is.
                if (openWay == 2){  // 直接打开
                    if (!popInfo.isNull("web_url")) {
                        String webUrl = popInfo.getString("web_url");

                        // 如果地址以 http 开头
                        if (!TextUtils.isEmpty(webUrl) && webUrl.startsWith("http")){
                            // The prefix check also admits https addresses; other values are
                            // skipped without notice.
                            startGzyxActivity(act, 36, webUrl);  // 打开界面
                        }
                    }
                }else{      // 弹窗
                    // 显示弹层信息
                    String nextbtn;
                    // Example: with three entries the first two dialogs get the 下一条 button and the
                    // last gets none, since the list size is 1 when it is shown.
                    if (popups.size() == 1) { // 如果是最后一个则底部按钮就是'关闭'
                        nextbtn = null;
                    } else {
                        nextbtn = "下一条";
                    }
                    // Removed before the dialog opens so that onConfirm, which reuses the same list,
                    // shows the following entry.
                    popups.remove(0);   // 去掉第一个元素

                    // title and message are required; if either is missing, getString throws and
                    // the queue stops after the entry was already removed and marked read.
                    AlertInfo info = new AlertInfo(
                            popInfo.getString("title"),
                            popInfo.getString("message"),
                            "关闭", nextbtn);
                    // 先显示在一个dialog里

                    new AlertDialog(act, info, new AlertDialog.AlertActionListener() {
                        // Closing ends the chain, so the remaining entries are not shown.
                        @Override
                        public void onCancel(View v) {  // 关闭按钮

                        }

                        @Override
                        public void onConfirm(View v) {
                            // Each confirmation recurses with the same list, now one shorter,
                            // until it is empty.
                            showPopupQueue(act, popups);   // 再显示下一个
                        }
                    }).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取当前的根view
     */
    private FrameLayout getRootView(Activity act){
        // Returns null for a null activity or window; otherwise the decor view cast to
        // FrameLayout.
        FrameLayout rootView = null;
        if (act == null || act.getWindow() == null){
            return rootView;
        }
        rootView = (FrameLayout) act.getWindow().getDecorView();
        if (rootView == null) {
            // Falls back to the content view only when the decor view is null.
            rootView = act.findViewById(android.R.id.content);
        }
        return rootView;
    }

    public void showSwitchAccountBar(final Activity act, String username, View.OnClickListener click){
        // All sizes are given in dp and converted with DensityUtil.dp2px, so the bar keeps its
        // physical size across screen densities.
        final int barHeight = DensityUtil.dp2px(act.getResources(), 64);   // 提示栏高度（像素）

        // 显示切换账号的bar
        LinearLayout content = new LinearLayout(act);
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
        content.setLayoutParams(lpc);
        content.setGravity(Gravity.CENTER);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setBackgroundColor(Color.parseColor("#ff7c40"));

        TextView tIntro = new TextView(act);
        tIntro.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tIntro.setTextColor(Color.parseColor("#ededed"));
        tIntro.setGravity(Gravity.CENTER);
        tIntro.setText(username);
        content.addView(tIntro);

        TextView button = new TextView(act);
        LinearLayout.LayoutParams buttonpm = new LinearLayout.LayoutParams(
                DensityUtil.dp2px(act.getResources(), 66), DensityUtil.dp2px(act.getResources(), 33));
        buttonpm.leftMargin = DensityUtil.dp2px(act.getResources(), 6);
        button.setLayoutParams(buttonpm);
        button.setTextColor(Color.parseColor("#ff0000"));
        button.setGravity(Gravity.CENTER);
        button.setText("切换账号");
        // click is attached only to the button, not to the whole bar.
        button.setOnClickListener(click);
        content.addView(button);

        final FrameLayout rootView = getRootView(act);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, barHeight);

        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // Example: on a 1920x1080 landscape screen offx is (1920 - 1080) / 2 = 420, so the bar is
        // 1080 px wide and centred; in portrait it spans the full width.
        if (dm.widthPixels > dm.heightPixels){  // 横屏时左右留边，使提示栏居中
            int offx = (dm.widthPixels - dm.heightPixels)/2;
            lp.setMargins(offx,0, offx,0);
        }

        final FrameLayout container = new FrameLayout(act);
        container.setLayoutParams(lp);
        container.addView(content);

        // The container is added to the window's root view, on top of the existing content.
        rootView.addView(container);

        // Slides in from barHeight above its place to its place over 300 ms; setFillAfter keeps it
        // at the end position.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -barHeight, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);

        container.startAnimation(animation);

        // The delay counts from posting, so the 300 ms slide-in falls inside the 3000 ms and the
        // bar rests about 2.7 s before sliding out.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -barHeight);
                animation.setDuration(300);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The container is detached only after the slide-out ends; each call adds
                        // its own container, so overlapping calls stack bars.
                        container.removeAllViews();
                        rootView.removeView(container);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                container.startAnimation(animation);
            }
        }, 3000);
    }
}
