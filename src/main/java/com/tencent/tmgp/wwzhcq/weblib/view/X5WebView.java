/*
 * Adds nothing to GWebView, so it builds the same view and registers the same bridge.
 */
package com.tencent.tmgp.wwzhcq.weblib.view;

import android.content.Context;

import com.tencent.tmgp.wwzhcq.weblib.ie.YXActivityControl;

/**
 * 真机上的游戏webview。本构建不含X5内核，与GWebView相同
 */
public class X5WebView extends GWebView {

    public X5WebView(Context context, YXActivityControl control) {
        super(context, control);
    }
}
