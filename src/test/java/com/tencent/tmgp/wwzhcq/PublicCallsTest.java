/*
 * Covers public SDK calls after a QQ login: GZYXSDK.getSign, YsdkImpl.getUserInfo, wake-up intents
 * delivered through onNewIntent, and the crash extra message. The wake-up steps depend on order.
 * The first wake-up, while signed in, drops the account; the second, with nobody signed in, signs
 * the woken account in on the server. The crash check shifts the default time zone and restores it
 * in finally, so later tests see the original zone.
 */
package com.tencent.tmgp.wwzhcq;

import android.content.Intent;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.sdk.ui.LoginDialog;
import com.melrolor.sdk.ui.YsdkImpl;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PublicCallsTest extends AppTestCase {

    @Test
    public void signUserInfoWakeupAndCrashMessage() throws Exception {
        final MainActivity activity = loginWithQq();
        YsdkImpl sdk = LoginTest.sdk(activity);
        // md5("a=1&b=2&secret=wwzhcq-secret-key"): sorted non-empty pairs, then the stored key
        assertEquals("97FBED8360310902BBDC9704EB369329",
                GZYXSDK.getSign(activity, new JSONObject("{\"b\":2,\"a\":\"1\",\"c\":\"\"}")));
        // A null parameter object gives a null sign.
        assertNull(GZYXSDK.getSign(activity, null));

        Users user = sdk.getUserInfo(activity);
        assertEquals(server.users.values().iterator().next().get("user_id"), user.getUser_id());
        assertTrue(user.getGame_url().startsWith(ApiServer.GAME_URL));

        // Another account wakes the game: 3303, the account is dropped and the dialog comes back.
        Intent wake = new Intent().putExtra(YSDKApi.EXTRA_WAKEUP_PLATFORM, ePlatform.QQ.val())
                .putExtra(YSDKApi.EXTRA_WAKEUP_OPEN_ID, "WAKEUP-OPEN-ID");
        // First wake-up, with a different open id while a user is signed in.
        activity.onNewIntent(wake);
        idleUntil(() -> "登录已过期，请重新登录1".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AccountManager.getInstance().getLoginInfo(activity));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        // Nobody signed in now: 3302, and the login goes on to the server with that account.
        activity.onNewIntent(wake);
        // Server users are keyed as source:openid, as QQ:WAKEUP-OPEN-ID shows.
        idleUntil(() -> server.users.containsKey("QQ:WAKEUP-OPEN-ID")
                && AccountManager.getInstance().getLoginInfo(activity) != null);

        // The crash message's time uses the 24-hour clock: make the local hour 15.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Hours to add to UTC so that local time is 15; at 09 UTC, (15 - 9 + 24) % 24 = 6.
            int offset = (15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
            // Offsets above 14 are turned negative, so 20 becomes -4 and the zone stays within -9
            // to +14 hours; 3600000 converts hours to milliseconds.
            TimeZone.setDefault(new SimpleTimeZone((offset > 14 ? offset - 24 : offset) * 3600000, "T"));
            String message = sdk.OnCrashExtMessageNotify();
            // Hour 16 is accepted too, in case the UTC hour ticks over between computing the
            // offset and building the message.
            assertTrue(message, message.matches(".* \\d{4}-\\d\\d-\\d\\d 1[56]:\\d\\d:\\d\\d"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
