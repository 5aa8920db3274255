/*
 * Checks app start. Building MainActivity initialises the SDK, reports the install and shows the
 * login dialog no earlier than 500 ms. A recreated activity keeps running and can still sign in
 * with QQ. initGame reports a network error when no network is active. Time is controlled by
 * idling the main looper for fixed durations, so the 400 ms and 100 ms steps bracket the dialog's
 * delay.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melrolor.sdk.api.ActionCallback;
import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.api.util.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void startInitsTheSdkReportsInstallAndShowsLoginAfter500ms() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // At 400 ms there is no dialog yet; 100 ms more reaches 500 ms, and the dialog must then
        // be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull(login);
        assertTrue(login.isShowing());
        // The WX button is looked up by its name through resolveId.
        assertNotNull(login.findViewById(CommonUtils.resolveId(login.getContext(), "gz_ysdk_login_iv_wx")));

        // The install report and the stored dynamic init data arrive asynchronously, so both are
        // awaited together.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.installs.size() == 1
                        && AccountManager.getInstance().getDynamicInitData(RuntimeEnvironment.getApplication()) != null;
            }
        });
        assertTrue(server.requests.contains("/AppInit/dynamicInitData"));
        assertTrue(server.requests.contains("/AppInit/initData"));
        assertEquals("1001", AccountManager.getInstance().getString(RuntimeEnvironment.getApplication(), "game_id"));
        assertEquals("2001", server.installs.values().iterator().next().get("channel_id"));
    }

    @Test
    public void aRecreatedGamePageStaysAndSignsIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate destroys and rebuilds the activity; the new instance must not finish, and the
        // dialog's QQ button must still lead to a game view.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(controller.get().isFinishing());
        click(ShadowDialog.getLatestDialog(), "gz_ysdk_login_iv_qq");
        idleUntil(() -> findGameView(controller.get()) != null);
    }

    @Test
    public void initWithoutNetworkReportsAFailure() {
        // With no active network, initGame fails before returning, so the callback's message is
        // checked right after the call without idling.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        final String[] failure = new String[1];
        ServerApi.API.initGame(RuntimeEnvironment.getApplication(), new ActionCallback() {
            public void onSuccess(int stype, String data) {}
            public void onFailure(int stype, String message) {
                failure[0] = message;
            }
        });
        assertEquals("网络异常，请检查网络后重试", failure[0]);
    }
}
