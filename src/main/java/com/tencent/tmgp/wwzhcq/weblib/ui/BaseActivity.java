/*
 * Gives subclasses a title-less fullscreen window and a fixed startup order in onCreate: window
 * setup, the content view built in code by getLayoutResource, then initView and initData.
 * Subclasses can also look up the root FrameLayout through getRootLayoutID and switch to immersive
 * mode with hideNavigationBar.
 */
package com.tencent.tmgp.wwzhcq.weblib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.tmgp.wwzhcq.R;

/**
 * 全屏、无标题栏的基础Activity
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the window throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutResource());
        // initView runs before initData, so data setup can rely on the views already existing.
        initView();
        initData();
    }

    /**
     * @return 内容视图
     */
    protected abstract View getLayoutResource();

    protected abstract void initView();

    protected abstract void initData();

    /**
     * @return activity_main根布局FrameLayout的id
     */
    protected int getRootLayoutID() {
        return R.id.main_root_fl;
    }

    /**
     * 隐藏导航栏（沉浸式）
     */
    protected void hideNavigationBar() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly; they then hide again without
        // clearing these flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
