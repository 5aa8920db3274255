/*
 * Builds a WebView with JavaScript and DOM storage inside the title-bar fragment. onContentReady
 * sets the title, registers a receiver that loads any URL sent in a WebFragment broadcast, and
 * loads the url argument. Page starts and finishes drive the host's LoadingView.LoadingListener
 * when the activity implements it. A file request keeps the page's callback in filePathCallback
 * until onActivityResult answers it, and onDestroy unregisters the receiver.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrolor.sdk.api.ui.view.LoadingView;

/**
 * Web page with a title bar. Back walks the page history first. The host's loading overlay shows
 * while a page loads, and file choosing goes through the host, which hands the result back to
 * onActivityResult.
 */
public class DataFragment extends TitleBarFragment {

    /**
     * The host must forward results with this request code to onActivityResult.
     */
    public static final int REQUEST_FILE_CHOOSER = 10;

    /**
     * Title and url go into the arguments Bundle, where onContentReady reads them back.
     */
    public static DataFragment newInstance(String title, String url) {
        DataFragment fragment = new DataFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    private WebView webView;
    /**
     * The page's pending file request. At most one is held, and each must be answered exactly
     * once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private BroadcastReceiver receiver;

    @Override
    protected View createContent() {
        webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens in this WebView rather than in another app. Returning true
                // skips the default handling.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (getActivity() instanceof LoadingView.LoadingListener) {
                    ((LoadingView.LoadingListener) getActivity()).showLoadingView();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (getActivity() instanceof LoadingView.LoadingListener) {
                    ((LoadingView.LoadingListener) getActivity()).onFinish();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // With no activity to start a picker from, false tells the WebView the request was
                // not handled.
                if (getActivity() == null) {
                    return false;
                }
                // A chooser left open would otherwise keep the page waiting.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                Intent intent;
                if (params != null) {
                    // createIntent builds a picker intent from the page's accepted types.
                    intent = params.createIntent();
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                }
                try {
                    // Launched from the activity, so the result reaches the activity first and
                    // must be passed on to this fragment.
                    getActivity().startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                } catch (ActivityNotFoundException e) {
                    // Cleared because the WebView answers the request itself when false is
                    // returned.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });
        return webView;
    }

    @Override
    protected void onContentClick(int id) {

    }

    @Override
    protected void onContentReady() {
        // Relies on the arguments set by newInstance. A fragment created any other way has none.
        setTitle(getArguments().getString("title"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melrolor.sdk.api.ui.fragment.WebFragment");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra("WEB_LOAD_URL");
                if (webView != null && !TextUtils.isEmpty(url)) {
                    webView.loadUrl(url);
                }
            }
        };
        // Registered on the activity, so onDestroy unregisters it on that same activity.
        getActivity().registerReceiver(receiver, filter);

        String url = getArguments().getString("url");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onBackClick() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (listener != null) {
            // Once the history is exhausted, leaving is up to the listener.
            listener.onBack(DataFragment.this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            // Same answer as FileChooserParams.parseResult, whose WebView provider the host
            // lacks.
            Uri[] result = null;
            // A cancel, or a result with no data, gives null, which tells the page that no file
            // was chosen.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                result = new Uri[]{data.getData()};
            }
            filePathCallback.onReceiveValue(result);
            // Cleared so the next file request starts fresh.
            filePathCallback = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // Unregisters on the activity that registered the receiver, and only once, since the
            // field is then set to null.
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
