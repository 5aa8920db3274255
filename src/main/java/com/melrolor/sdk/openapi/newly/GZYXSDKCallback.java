/*
 * Receives the outcome of each SDK operation as an int code, to be matched against the constants
 * below, along with users or a message.
 */
package com.melrolor.sdk.openapi.newly;

import com.melrolor.sdk.api.bean.Users;

/**
 * SDK 操作回调函数
 */
public interface GZYXSDKCallback {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILURE = -1;
    public static final int CODE_SWITCH_LOGIN = 11;

    void loginNotify(int code, Users users);
    void switchAccountNotify(int code);
    void exitGame(int code);
    void payNotify(int code, String message);
    void createRoleNotify(int code, String message);
    void submitDataNotify(int code, String message);
}
