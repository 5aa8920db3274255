/*
 * Builds the game's WebView with JavaScript and DOM storage on, and exposes a JsBridge to page
 * scripts under the name gzyx. Each bridge method posts a Runnable to the main looper that calls
 * the same-named method of the YXActivityControl, so the control always runs on the UI thread. The
 * view itself also calls hideLoadFragment whenever a page finishes loading, so the loading cover
 * goes away even if the page never asks.
 */
package com.tencent.tmgp.wwzhcq.weblib.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.tmgp.wwzhcq.weblib.ie.YXActivityControl;

/**
 * 游戏webview，JS接口名为gzyx
 */
public class GWebView extends WebView {

    public GWebView(Context context, final YXActivityControl control) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // 设置了WebViewClient，链接在本视图内打开
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished fires for each finished load, including later navigations, so
                // hideLoadFragment must tolerate being called with no cover shown.
                control.hideLoadFragment();
            }
        });
        // Registered before any load, so the first page already sees the object; only methods
        // annotated @JavascriptInterface are reachable from script.
        addJavascriptInterface(new JsBridge(control), "gzyx");
    }

    /**
     * JS调用在桥接线程上，全部转到UI线程执行
     */
    public static class JsBridge {

        private final YXActivityControl control;
        /**
         * Bound to the main looper whatever thread creates it; BridgeTest shows a toast call from
         * another thread still succeeding once the main looper runs.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        JsBridge(YXActivityControl control) {
            this.control = control;
        }

        @JavascriptInterface
        public void login() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.login();
                }
            });
        }

        @JavascriptInterface
        public void pay(final String json) {
            // Parameters are final so the posted Runnable can read them later; the JSON is
            // forwarded unparsed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.pay(json);
                }
            });
        }

        @JavascriptInterface
        public void submitGameInfo(final String json) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.submitGameInfo(json);
                }
            });
        }

        @JavascriptInterface
        public void upGameInfo(final String json) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.upGameInfo(json);
                }
            });
        }

        @JavascriptInterface
        public void toast(final String msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.toast(msg);
                }
            });
        }

        @JavascriptInterface
        public void openUrl(final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.openUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void openApp(final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.openApp(url);
                }
            });
        }

        @JavascriptInterface
        public void showLoadFragment() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.showLoadFragment();
                }
            });
        }

        @JavascriptInterface
        public void hideLoadFragment() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    control.hideLoadFragment();
                }
            });
        }
    }
}
