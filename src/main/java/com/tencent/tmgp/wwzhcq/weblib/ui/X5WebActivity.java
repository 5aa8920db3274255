/*
 * Base activity that shows the game page in a web view and carries out the UI actions of
 * YXActivityControl: toasts, a loading overlay, a pop-up web dialog and opening external apps.
 * loadWebGame uses a GWebView when AntiEmulator.isEmulator() is true and an X5WebView otherwise.
 * It puts the view full-size into the root FrameLayout that getRootLayout clears, registers this
 * activity so each layout pass calls hideNavigationBar, and shows a LoadFragment on top. Each show
 * method first removes the previous overlay or dialog, so at most one of each exists. onDestroy
 * clears the cache, detaches and destroys whichever web view was created.
 */
package com.tencent.tmgp.wwzhcq.weblib.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tencent.tmgp.wwzhcq.weblib.ie.YXActivityControl;
import com.tencent.tmgp.wwzhcq.weblib.utils.AntiEmulator;
import com.tencent.tmgp.wwzhcq.weblib.view.GWebView;
import com.tencent.tmgp.wwzhcq.weblib.view.X5WebView;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;

public abstract class X5WebActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener ,YXActivityControl {
    /**
     * 游戏webview
     */
    private GWebView gWebView;


    private X5WebView x5WebView;


    /**
     * 加载布局
     */
    private LoadFragment mLoadFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * 获取根布局（并清空其中的子视图）
     *
     * @return FrameLayout
     */
    protected FrameLayout getRootLayout() {
        // getRootLayoutID comes from a subclass or the base class; if no such view exists, the
        // decor view is used and its entire content is cleared.
        FrameLayout rootLayout = findViewById(getRootLayoutID());
        if (rootLayout == null) {
            rootLayout = (FrameLayout) getWindow().getDecorView();
        }
        rootLayout.removeAllViews();
        return rootLayout;
    }

    /**
     * 显示进度fragment
     */
    @Override
    public synchronized void showLoadFragment() {
        // Removing the old fragment first keeps at most one LoadFragment; replace swaps only
        // fragments in the container and leaves the web view in place.
        hideLoadFragment();
        mLoadFragment = LoadFragment.newInstance();
        // commitAllowingStateLoss still commits after the activity state is saved, where commit
        // would throw IllegalStateException.
        getFragmentManager().beginTransaction()
                .replace(getRootLayoutID(), mLoadFragment, "load")
                .commitAllowingStateLoss();
    }

    /**
     * 隐藏进度fragment
     */
    @Override
    public synchronized void hideLoadFragment() {
        // The null check makes repeated calls harmless, and clearing the field stops a later call
        // from removing a stale fragment.
        if (mLoadFragment != null) {
            getFragmentManager().beginTransaction().remove(mLoadFragment).commitAllowingStateLoss();
            mLoadFragment = null;
        }
    }


    @Override
    public void toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openUrl(String url) {
        showWebDialog(url);
    }

    @Override
    public void openApp(String url) {

        try {
            // URI_INTENT_SCHEME accepts both "intent:" URIs and plain scheme URIs.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            if (componentName == null) {
                toast("请先安装对应客户端");
            } else {
                // Adding BROWSABLE and clearing the component and selector limits the intent to
                // activities that accept browsable implicit intents, rather than a component named
                // in the URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // startActivityIfNeeded returns false without starting anything when this activity
                // itself would be the target.
                startActivityIfNeeded(intent, 0);
            }

        } catch (URISyntaxException e) {
            // A malformed URI is only logged and the user sees no message.
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            toast("请先安装对应客户端");
        }
    }

    private WebDialog mWebDialog;

    /**
     * 关闭弹框web
     */
    public void dismissWebDialog() {
        if (null != mWebDialog) {
            mWebDialog.dismiss();
            mWebDialog = null;
        }
    }

    /**
     * web对话框
     *
     * @param url 地址
     */
    public synchronized void showWebDialog(String url) {
        // Dismissing first keeps at most one WebDialog open.
        dismissWebDialog();
        mWebDialog = new WebDialog(this, url);
        mWebDialog.show();
    }

    /**
     * 加载游戏
     *
     * @param gameURL 游戏路径
     */
    protected synchronized void loadWebGame(String gameURL) {
        // A reload, as after an account switch, first releases the previous view and its listener.
        getRootLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Releases the previous views before a new one is created.
        if (gWebView != null) {
            gWebView.destroy();
        }
        if (x5WebView != null) {
            x5WebView.destroy();
        }
        if (AntiEmulator.isEmulator() ){
            Log.d("GZYX", "模拟器--------");
            gWebView = new GWebView(this, this);
            // getRootLayout clears the root again before the new view is added.
            getRootLayout().addView(gWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            gWebView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            gWebView.loadUrl(gameURL);
        }
        else
        {
            Log.d("GZYX", "真机--------");
            x5WebView = new X5WebView(this, this);
            getRootLayout().addView(x5WebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            x5WebView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            x5WebView.loadUrl(gameURL);
        }
        // Shown after the web view is added, so the loading fragment covers it until
        // hideLoadFragment is called.
        showLoadFragment();
        Log.d("GZYX", "加载url--------" + gameURL);
    }


    @Override
    public void onGlobalLayout() {
        hideNavigationBar();
    }

    /**
     * 拼接地址
     *
     * @param url 域名
     * @param map 参数
     * @return 拼接字符串
     */
    protected String joinUrl(String url, Map<String, String> map) {
        // Example: url "u" and map {a=1, b=2} build "u?a=1&b=2&", and the trailing character is
        // cut to give "u?a=1&b=2"; an empty map turns "u?" back into "u".
        StringBuffer sb = new StringBuffer();
        sb.append(url).append("?");
        Set<String> keys = map.keySet();
        for (String key : keys) {
            sb.append(key).append("=").append(map.get(key)).append("&");
        }
        return sb.substring(0, sb.length() - 1);
    }

    @Override
    protected void onDestroy() {
        if (gWebView != null) {
            gWebView.clearCache(true);
            // From Lollipop on, the view is detached before it is destroyed; on older versions it
            // is destroyed first and detached afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //getRootLayout()会把WebView从根布局中移除
                getRootLayout();
                gWebView.removeAllViews();
                gWebView.destroy();
            } else {
                gWebView.removeAllViews();
                gWebView.destroy();
                getRootLayout();
            }
            gWebView = null;
        }
        if (x5WebView != null) {
            x5WebView.clearCache(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getRootLayout();
                x5WebView.removeAllViews();
                x5WebView.destroy();
            } else {
                x5WebView.removeAllViews();
                x5WebView.destroy();
                getRootLayout();
            }
            x5WebView = null;
        }
        // super runs last, so the web views are released before the base class tears down.
        super.onDestroy();
    }
}
