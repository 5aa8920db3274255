package com.melrolor.sdk.openapi.newly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melrolor.sdk.api.bean.Users;

import org.json.JSONObject;

/**
 * GZYSDK 对外暴露的接口, 需要在调用方生命周期方法体内调用
 */
public interface GZYXSDKAPI {

    /**
     * 用户登录
     * @param activity
     */
    void login(Activity activity);

    /**
     * 切换账号
     */
    void switchAccount();

    /**
     * 退出游戏
     * @param activity
     */
    void exitGame(Activity activity);

    /**
     * 获取用户信息
     * @param activity
     * @return 用户信息
     */
    Users getUserInfo(Context activity);

    /**
     * 支付
     * @param activity
     * @param orderInfo 支付下单需要的参数
     */
    void pay(Activity activity, JSONObject orderInfo);

    /**
     * 创建角色
     * @param activity
     * @param roleInfo 角色信息
     */
    void createRole(Context activity , JSONObject roleInfo);

    /**
     * 提交游戏数据
     * @param activity
     * @param submitInfo
     */
    void submitData(Context activity, JSONObject submitInfo);

    /**
     * Call from the host activity's onActivityResult with its arguments unchanged.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
    /**
     * Call from the host activity's onResume, like the other lifecycle methods here.
     */
    void  onResume(Activity activity);

    /**
     * Call from the host activity's onStop.
     */
    void onStop(Activity activity);

    /**
     * 调用方生命周期
     * @param activity
     */
    void onCreate(Activity activity);

    /**
     * 调用方生命周期
     * @param activity
     */
    void onDestroy(Activity activity);

    /**
     * 调用方生命周期
     * @param activity
     */
    void onRestart(Activity activity);

    /**
     * 处理权限申请的结果
     * @param activity
     * @param permissions
     */
    void resultPermissions(Activity activity, String[] permissions);

    /**
     * Call from the host activity's onPause.
     */
    void onPause(Activity activity);

    /**
     * 处理传入的Intent
     * @param intent
     */
    void handleIntent(Intent intent);
}
