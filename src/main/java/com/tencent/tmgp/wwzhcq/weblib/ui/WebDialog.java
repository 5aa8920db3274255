/*
 * Shows one URL in a full-screen, title-less dialog with JavaScript and DOM storage on, and closes
 * on a tap of the close view. Loading starts only in onCreate, which runs when the dialog is first
 * shown.
 */
package com.tencent.tmgp.wwzhcq.weblib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.tmgp.wwzhcq.R;

/**
 * 显示网页的对话框
 */
public class WebDialog extends Dialog {

    private final String url;

    public WebDialog(Activity activity, String url) {
        super(activity);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, which the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web);
        // Set after setContentView so the window fills the screen instead of keeping the theme's
        // default size.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WebView webView = (WebView) findViewById(R.id.web_dialog_wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 链接在对话框内打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        findViewById(R.id.web_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
