package com.tencent.tmgp.wwzhcq;

import android.app.Dialog;
import android.os.Looper;

import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.util.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void startInitsTheSdkReportsInstallAndShowsLoginAfter500ms() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull(login);
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(CommonUtils.resolveId(login.getContext(), "gz_ysdk_login_iv_wx")));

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
}
