/*
 * Runs a translucent full-screen activity whose "SHOW_TAG_FRAGMENT" extra picks one of several
 * fragment screens or a permission request. When that extra is absent or not positive, it instead
 * forwards the intent's data URI as a broadcast limited to this app and closes. Shown fragments go
 * into two named containers of the layout and are recorded in one shared set. The activity
 * finishes when that set empties, when back is pressed or the bare window tapped with no fragment
 * attached, or on an update or button-click outcome. Fragment callbacks (DialogCallback) and the
 * loading overlay's listener drive adding and removing fragments and the overlay on the window's
 * decor view. Permission outcomes arrive through the parent class, and both grant and denial lead
 * into the same init call.
 */
package com.melrolor.sdk.api.ui.activity;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melrolor.sdk.api.ActionCallback;
import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.api.ui.dialog.DataFragment;
import com.melrolor.sdk.api.ui.dialog.DialogCallback;
import com.melrolor.sdk.api.ui.dialog.ExitFragment;
import com.melrolor.sdk.api.ui.dialog.KefuFragment;
import com.melrolor.sdk.api.ui.dialog.ProgressFragment;
import com.melrolor.sdk.api.ui.dialog.UpdateFragment;
import com.melrolor.sdk.api.ui.view.LoadingView;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.Logger;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

public class BaseActivity extends PermissionsActivity implements DialogCallback, LoadingView.LoadingListener {

    /**
     * Holds every fragment passed to addFragment or replaceFragment, attached or not. Its
     * emptiness decides when removeFragment and onClose finish the activity, and hasAddedFragment
     * scans it.
     */
    private HashSet<Fragment> fragments = new HashSet<>();
    private ExitFragment exitFragment;
    private KefuFragment kefuFragment;
    private UpdateFragment updateFragment;
    private ProgressFragment progressFragment;
    private DataFragment dataFragment;

    private LoadingView loadingView;
    /**
     * Guards showLoadingView so a second call while the overlay is up does not stack another
     * LoadingView; onFinish resets it.
     */
    private boolean loadingShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout below is inflated under it.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // The layout is looked up by name at runtime, and the fragment methods below resolve their
        // container ids by name from it.
        setContentView(CommonUtils.resolveLayout(BaseActivity.this, "gz_activity_gzyx_main"));

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            // A missing extra reads as 0, which takes the URL-forwarding path. The values 34, 35,
            // 36, 37 and 38 each open their own screen, and any other positive value finishes at once.
            int show = intent.getIntExtra("SHOW_TAG_FRAGMENT", 0);
            Logger.info("---------activity----------show------" + show);
            if (show > 0) {
                if (show == 37) {
                    onKefu();
                } else if (show == 36) {
                    // For 36 the same extra carries the page URL handed to DataFragment, with an
                    // empty title.
                    String send = intent.getStringExtra("ACTIVITY_SEND_DATA");
                    showWebPage("", send);
                } else if (show == 34) {
                    showExitFragment();
                } else if (show == 38) {
                    Logger.info("*******请求权限*************");
                    startPermissionRequest();
                } else if (show == 35) {
                    // For 35 the update payload is passed as the fragment argument
                    // "KEY_UPDATE_DATA". Replace is used so the update screen takes over the login
                    // container alone.
                    updateFragment = new UpdateFragment();
                    Bundle args = new Bundle();
                    args.putString("KEY_UPDATE_DATA", intent.getStringExtra("ACTIVITY_SEND_DATA"));
                    updateFragment.setArguments(args);
                    replaceFragment(updateFragment, "gz_gzyx_main_fl_login");
                } else {
                    finish();
                }

                // A tap on the window that reaches the decor view is acted on only when no
                // fragment is attached; it then runs the grant path (game init) and closes.
                FrameLayout frameLayout = getDecorLayout();
                if (frameLayout != null) {
                    frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (hasAddedFragment()) {
                                return;
                            }
                            onPermissionGranted();
                            finish();
                        }
                    });
                }
            } else {
                // A show value of 0 or less is a URL launch: the data URI is forwarded and this
                // activity closes at once.
                loadUrlFromIntent(intent);
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadUrlFromIntent(intent);
    }

    /**
     * 通过url打开
     */
    private void loadUrlFromIntent(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // Sent only when the intent has a data URI, under "WEB_LOAD_URL", and limited by
                // setPackage to receivers in this app.
                Intent broadcast = new Intent();
                broadcast.putExtra("WEB_LOAD_URL", data.toString());
                broadcast.setAction("com.melrolor.sdk.api.ui.fragment.WebFragment");
                broadcast.setPackage(getPackageName());
                sendBroadcast(broadcast);
            }
        }
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        checkPermissionIntent();
    }

    /**
     * Starts game init through ServerApi with a callback that ignores both outcomes. It then
     * finishes only when this activity was opened for a permission request (38); the other screens
     * stay open.
     */
    private void checkPermissionIntent() {
        ServerApi.API.initGame(getApplicationContext(), new ActionCallback() {
            @Override
            public void onSuccess(int code, String msg) {

            }

            @Override
            public void onFailure(int code, String msg) {

            }
        });
        Intent intent = getIntent();
        if (intent == null) {
            Logger.info("YSDK 请求权限intent == null");
            finish();
        } else {
            int show = intent.getIntExtra("SHOW_TAG_FRAGMENT", 0);
            if (show == 38) {
                Logger.info("YSDK 请求权限 == REQUEST_PERMISSIONS");
                finish();
            }
        }
    }

    @Override
    protected void onPermissionDenied() {
        super.onPermissionDenied();
        // A denial is routed into the grant path, so game init runs whatever the user chose.
        onPermissionGranted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The super call lets PermissionsActivity restart the request on code 99. Every result,
        // including the 666 from openUrl, is passed on only to an attached DataFragment.
        if (dataFragment != null && dataFragment.isAdded()) {
            dataFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With any fragment attached, back does nothing here.
        if (!hasAddedFragment()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every fragment is detached and the set cleared before finishing; the transition override
        // is called right after super.finish() so it applies to this exit.
        removeFragments(true);
        super.finish();
        overridePendingTransition(
                CommonUtils.resolveAnim(this, "gz_push_right_in"),
                CommonUtils.resolveAnim(this, "gz_push_right_out"));
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void addFragment(Fragment fragment, String flName) {
        // Skipping an attached fragment keeps the reused kefu and progress instances from being
        // added twice. commitAllowingStateLoss lets the commit run even after state is saved, at
        // the risk of the change not surviving a restore.
        if (fragment.isAdded()) {
            return;
        }
        getFragmentManager().beginTransaction()
                .add(CommonUtils.resolveId(this, flName), fragment)
                .commitAllowingStateLoss();
        fragments.add(fragment);
    }

    /**
     * 移除其他的view，添加自己的
     */
    protected void replaceFragment(Fragment fragment, String flName) {
        // The fragments replaced out of the container stay in the set; only the new one is added
        // to it. Because hasAddedFragment checks isAdded, those entries no longer count as shown.
        getFragmentManager().beginTransaction()
                .replace(CommonUtils.resolveId(this, flName), fragment)
                .commitAllowingStateLoss();

        fragments.add(fragment);
    }

    private void removeFragment(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            getFragmentManager().beginTransaction()
                    .remove(fragment).commitAllowingStateLoss();
        }
        // The fragment leaves the set even when it was never attached, and the activity finishes
        // once the set is empty. For example, with only the progress fragment recorded,
        // closeFeedback ends the activity.
        fragments.remove(fragment);
        if (fragments.size() <= 0) {
            finish();
        }
    }

    private boolean isUpdateFragment(Fragment fragment) {
        // Returns false while updateFragment is null.
        return fragment.equals(updateFragment);
    }

    /**
     * 根据条件移除fragment
     */
    private void removeFragments(boolean always) {
        // With true, everything is removed. With false, the update fragment is kept.
        if (always) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded()) {
                    getFragmentManager().beginTransaction()
                            .remove(fragment)
                            .commitAllowingStateLoss();
                }
            }
            fragments.clear();
        } else {
            // Matches are collected first and removed after the loop, because removing from the
            // HashSet while iterating it would throw ConcurrentModificationException.
            ArrayList<Fragment> currently = new ArrayList<>();
            for (Fragment fragment : fragments) {
                if (fragment != null && !isUpdateFragment(fragment)) {
                    currently.add(fragment);
                    if (fragment.isAdded()) {
                        getFragmentManager().beginTransaction()
                                .remove(fragment)
                                .commitAllowingStateLoss();
                    }
                }
            }
            for (Fragment fragment : currently) {
                fragments.remove(fragment);
            }
        }
    }

    /**
     * 是否有已添加的fragment
     */
    private boolean hasAddedFragment() {
        // Becomes true at the first recorded fragment that is currently attached; an empty set
        // gives false.
        boolean isAdded = false;
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                isAdded = true;
                break;
            }
        }
        return isAdded;
    }

    @Override
    public void onKefu() {
        // Created once and reused; while it is showing, a repeat call does nothing because
        // addFragment skips attached fragments.
        if (kefuFragment == null) {
            kefuFragment = KefuFragment.newInstance();
        }
        addFragment(kefuFragment, "gz_gzyx_main_fl_show");
    }

    private void showExitFragment() {
        if (exitFragment == null) {
            exitFragment = ExitFragment.newInstance();
        }
        replaceFragment(exitFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void onButtonClick(int type) {
        Intent intent = getIntent();
        // The clicked type is put into the launching intent, which is returned to the caller with
        // result code 34 before closing.
        intent.putExtra("ACTIVITY_SEND_DATA", type);
        setResult(34, intent);
        finish();
    }

    @Override
    public void onFeedback() {
        // Created once and reused, like the kefu fragment.
        if (progressFragment == null) {
            progressFragment = ProgressFragment.newInstance();
        }
        addFragment(progressFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void closeFeedback() {
        if (progressFragment != null) {
            removeFragment(progressFragment);
            // Cleared so the next onFeedback builds a fresh instance; removeFragment may already
            // have finished the activity if this was the last recorded fragment.
            progressFragment = null;
        }
    }

    @Override
    public void showWebPage(String title, String url) {
        // Each call builds a new DataFragment and overwrites the field; any earlier instance is
        // not removed here and stays in the set.
        dataFragment = DataFragment.newInstance(title, url);
        addFragment(dataFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void closeWebPage() {
        if (dataFragment != null) {
            removeFragment(dataFragment);
            dataFragment = null;
        }
    }

    @Override
    public void showLoadingView() {
        // When CommonUtils reports this activity invalid, only a warning is logged and no overlay
        // is made.
        if (CommonUtils.isInvalid(this)) {
            Logger.warn("showLoadingView Activity == null");
        } else {
            if (!loadingShown) {
                loadingShown = true;
                loadingView = new LoadingView(this, this);
                // The overlay covers the whole window.
                loadingView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The overlay goes on the decor view so it lies over the content and every
                // fragment container.
                FrameLayout frameLayout = getDecorLayout();
                if (frameLayout != null) {
                    frameLayout.addView(loadingView);
                }
            }
        }
    }

    @Override
    public void hideLoadingView() {
        // Hiding shares the listener's dismissal path.
        onFinish();
    }

    @Override
    public void onFinish() {
        // Exceptions from dismissing or detaching are printed and swallowed. loadingShown is reset
        // anyway, so a later showLoadingView builds a new overlay.
        if (loadingView != null) {
            try {
                loadingView.dismiss();
                FrameLayout frameLayout = getDecorLayout();
                if (frameLayout != null) {
                    frameLayout.removeView(loadingView);
                }
                loadingView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadingShown = false;
    }

    /**
     * 产生顶层的布局
     */
    private FrameLayout getDecorLayout() {
        // Returns null when there is no window, and callers then skip their view work. The decor
        // view is cast to FrameLayout, with the content view used only if the decor view is null.
        FrameLayout frameLayout = null;
        if (getWindow() != null) {
            frameLayout = (FrameLayout) getWindow().getDecorView();
            if (frameLayout == null) {
                frameLayout = findViewById(android.R.id.content);
            }
        }
        return frameLayout;
    }

    @Override
    public void onBack(Fragment fragment) {
        // Removing the last recorded fragment this way finishes the activity.
        removeFragment(fragment);
    }

    @Override
    public void onClose(Fragment fragment) {
        // Closing the update fragment ends everything. Otherwise every other fragment is dropped,
        // and the activity ends if none remain.
        if (isUpdateFragment(fragment)) {
            finish();
        } else {
            removeFragments(false);
            if (fragments.size() <= 0) {
                finish();
            }
        }
    }

    /**
     * Toast显示内容
     */
    @Override
    public void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * 打开url
     * @param url 需要打开的url
     * @param isFinish 打开后是否结束当前Activity
     */
    @Override
    public boolean openUrl(String url, boolean isFinish) {
        boolean isSuccess = false;
        try {
            // The string is parsed as an intent: URI; a malformed one is only printed, and false
            // is returned.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            PackageManager pm = getPackageManager();
            // Resolving before the launch lets a missing handler show the install message instead
            // of throwing.
            ComponentName name = intent.resolveActivity(pm);
            if (name == null) {
                showMessage("请先安装对应客户端");
            } else {
                // The component and selector are cleared and the browsable category added, so the
                // launch goes through normal resolution for browsable activities rather than
                // straight to a component named in the URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Request code 666 comes back through onActivityResult to the attached
                // DataFragment.
                startActivityIfNeeded(intent, 666);
                if (isFinish) {
                    finish();
                }
                // Success means the start did not throw, whatever startActivityIfNeeded returned.
                isSuccess = true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            showMessage("请先安装对应客户端");
        }
        return isSuccess;
    }
}
