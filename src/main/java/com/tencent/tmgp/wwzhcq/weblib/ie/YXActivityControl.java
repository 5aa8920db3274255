/*
 * Actions the game page can trigger through GWebView's JsBridge, each run on the UI thread; JSON
 * payloads arrive as unparsed strings.
 */
package com.tencent.tmgp.wwzhcq.weblib.ie;

/**
 * 游戏页面通过JS接口调用的Activity功能
 */
public interface YXActivityControl {

    void login();

    void pay(String json);

    void submitGameInfo(String json);

    void upGameInfo(String json);

    void toast(String msg);

    void openUrl(String url);

    void openApp(String url);

    void showLoadFragment();

    void hideLoadFragment();
}
