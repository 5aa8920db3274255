/*
 * Base for the Robolectric tests. Before each test a fresh ApiServer starts and the statics that
 * survive between tests are put back: MainActivity's activity reference and login flag, the click
 * guard's timestamp, the stored account and the YSDKApi login and recharge state. Helpers start
 * MainActivity, sign in through the login dialog, find the game WebView as the first child of the
 * root layout, click dialog views by resource name and poll the main looper until an asynchronous
 * condition holds.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.util.CommonUtils;
import com.tencent.ysdk.api.YSDKApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the API server replacement and resets the state that lives in statics
 * (one Robolectric sandbox serves every test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.StartIfNeeded.class)
public abstract class AppTestCase {
    /** Robolectric's activity manager drops startActivityIfNeeded: record it as a start for result. */
    @Implements(Activity.class)
    public static class StartIfNeeded extends ShadowActivity {
        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            // Forwarding to startActivityForResult puts the intent where
            // getNextStartedActivityForResult finds it; returning true tells the caller an
            // activity was started.
            realActivity.startActivityForResult(intent, requestCode, options);
            return true;
        }
    }

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Started per test and shut down in stopServer, so requests recorded by one test never
        // show up in another.
        server = ApiServer.start();
        setStatic(MainActivity.class, "mActivity", null);
        setStatic(MainActivity.class, "isLogin", false);
        // Resetting to 0 makes the first guarded click of each test pass isFastClick regardless of
        // earlier tests.
        setStatic(CommonUtils.class, "lastClickTime", 0L);
        // clearAccount takes the application context because no activity exists yet at this point.
        AccountManager.getInstance().clearAccount(RuntimeEnvironment.getApplication());
        YSDKApi.logout();
        YSDKApi.setRechargePaid(false);
    }

    @After
    public void stopServer() {
        server.shutdown();
    }

    /** Creates MainActivity as Android does and runs past the 500 ms login request. */
    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup drives create, start and resume; idleFor then advances the paused looper clock by
        // 500 ms, so tasks posted with up to that delay run before the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /** Starts the app and signs in with QQ from the login dialog; returns when the game has loaded. */
    protected MainActivity loginWithQq() throws Exception {
        final MainActivity activity = startMain();
        click(ShadowDialog.getLatestDialog(), "gz_ysdk_login_iv_qq");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: the game view exists, and the server has seen
                // /message/getPopMsg, which the tests take as the sign that post-login loading got
                // that far.
                return findGameView(activity) != null && server.requests.contains("/message/getPopMsg");
            }
        });
        return activity;
    }

    protected static WebView findGameView(MainActivity activity) {
        ViewGroup root = activity.findViewById(R.id.main_root_fl);
        // Null when the root is empty or its first child is not a WebView.
        View first = root.getChildCount() > 0 ? root.getChildAt(0) : null;
        return first instanceof WebView ? (WebView) first : null;
    }

    protected static void click(Dialog dialog, String idName) {
        dialog.findViewById(CommonUtils.resolveId(dialog.getContext(), idName)).performClick();
    }

    /** Idles the main looper until the condition holds (answers arrive on OkHttp's threads). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 10 s of wall time, polling every 10 ms; each round first drains the main looper so
        // callbacks posted from network threads run before the check.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // One last check after the deadline turns a timeout into an assertion failure with a
        // message instead of a silent return.
        assertTrue("condition not reached in time", condition.call());
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the write reach fields that are not public; the null target selects
        // the static field.
        field.setAccessible(true);
        field.set(null, value);
    }
}
