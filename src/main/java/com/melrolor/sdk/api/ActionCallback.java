/*
 * Callback interface that delivers an API result code and text.
 */
package com.melrolor.sdk.api;

/**
 * 接口调用结果回调
 */
public interface ActionCallback {
    void onSuccess(int stype, String data);
    void onFailure(int stype, String message);
}
