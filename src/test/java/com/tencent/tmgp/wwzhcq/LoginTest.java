/*
 * Drives the login flow of MainActivity under Robolectric against the API server held by the base
 * class. It covers three cases: a QQ sign-in that loads the game page, reports a register
 * conversion and pages through two notices; switching account from the bar, then signing in again
 * with WX; and each login result flag fed straight to the SDK's OnLoginNotify. Assertions read the
 * server's recorded users, conversions and read messages, the AccountManager's stored login, and
 * Robolectric's shadows of toasts, dialogs and started activities. The static helpers sdk and
 * findByText are reused by other tests in the package.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.ui.view.AlertDialog;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.sdk.ui.LoginDialog;
import com.melrolor.sdk.ui.YsdkImpl;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void qqLoginLoadsTheGameShowsTheBarReportsRegisterAndShowsPopups() throws Exception {
        // Two notices of type 1 are queued before login, so the popup chain after login has
        // exactly two pages; their bodies 第一条 and 第二条 are the texts searched for below.
        server.addMessage("1", "公告一", "第一条", 1, "");
        server.addMessage("2", "公告二", "第二条", 1, "");
        MainActivity activity = loginWithQq();

        // After a single QQ login the server holds one user, so the first value is the account
        // just created.
        Map<String, String> user = server.users.values().iterator().next();
        final String id = user.get("user_id");
        assertEquals("QQ", user.get("source"));
        assertEquals(user.get("user_key"), AccountManager.getInstance().getUserInfo(activity).getString("user_key"));
        // The new user_id must be the first query parameter; the trailing & keeps a longer id that
        // merely starts with the same digits from matching.
        assertTrue(shadowOf(findGameView(activity)).getLastLoadedUrl().startsWith(ApiServer.GAME_URL + "?user_id=" + id + "&"));
        ViewGroup root = activity.findViewById(R.id.main_root_fl);
        // The progress bar's parent must sit at index 1 among the main root's children.
        assertEquals(1, root.indexOfChild((View) activity.findViewById(R.id.load_pb).getParent()));
        assertNotNull(findByText(activity.getWindow().getDecorView(), "用户" + id + "，登录成功！"));

        // The conversion report and the notice dialog both arrive asynchronously, so both are
        // awaited in one condition before either is read.
        idleUntil(() -> server.conversions.size() == 1 && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // convert_type 1, with the user's reg_id as identify, is the register report; PayTest
        // checks type 2 for purchases.
        assertEquals("1", server.conversions.get(0).get("convert_type"));
        assertEquals(user.get("reg_id"), server.conversions.get(0).get("identify"));

        Dialog first = ShadowDialog.getLatestDialog();
        assertNotNull(findByText(first.getWindow().getDecorView(), "第一条"));
        // Clicking 下一条 must close the first notice and open a new dialog for the second; the last
        // notice has no 下一条, only 关闭.
        findByText(first.getWindow().getDecorView(), "下一条").performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertNotNull(findByText(second.getWindow().getDecorView(), "第二条"));
        assertNull(findByText(second.getWindow().getDecorView(), "下一条"));
        findByText(second.getWindow().getDecorView(), "关闭").performClick();
        assertFalse(second.isShowing());
        // The notices count as read only once the server has two read messages recorded under this
        // user id.
        idleUntil(() -> server.readMessages.containsKey(id) && server.readMessages.get(id).size() == 2);
    }

    @Test
    public void switchAccountFromTheBarBringsTheDialogBackForWeChat() throws Exception {
        // A type-2 notice with a page URL opens that page in GZYXActivity instead of a popup
        // dialog.
        String page = "https://h5api.api-host.example/notice.html";
        server.addMessage("3", "活动", "活动页", 2, page);
        final MainActivity activity = loginWithQq();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GZYXActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(36, started.intent.getIntExtra("SHOW_TAG_FRAGMENT", 0));
        assertEquals(page, started.intent.getStringExtra("ACTIVITY_SEND_DATA"));

        // Switching account clears the stored login, leaves a non-zero flag in the SDK login
        // record and shows LoginDialog again.
        findByText(activity.getWindow().getDecorView(), "切换账号").performClick();
        assertNull(AccountManager.getInstance().getLoginInfo(activity));
        UserLoginRet record = new UserLoginRet();
        YSDKApi.getLoginRecord(record);
        assertNotEquals(0, record.flag);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog && dialog.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(dialog, "gz_ysdk_login_iv_wx");
        // Done when a second user, the WX account, exists on the server and the dialog has closed.
        idleUntil(() -> server.users.size() == 2 && !dialog.isShowing());
        Map<String, String> wx = null;
        // Scans every user for source WX, so the QQ user from the first login is passed over.
        for (Map<String, String> u : server.users.values()) {
            if ("WX".equals(u.get("source"))) wx = u;
        }
        assertFalse(wx.get("unionid").startsWith("wx_"));
        // The game view must reload with the WX user's id.
        assertTrue(shadowOf(findGameView(activity)).getLastLoadedUrl().contains("user_id=" + wx.get("user_id") + "&"));
    }

    @Test
    public void loginErrorCodesShowTheirMessagesAndResetTheAccount() throws Exception {
        MainActivity activity = loginWithQq();
        // Each row pairs a login flag with the toast it must produce; null means no new toast may
        // appear. 3100 is the only flag after which the login info survives.
        String[][] cases = {{"1001", "已取消授权登录"}, {"1002", "QQ登录失败，请重试1"}, {"1003", "网络异常，请检查网络"},
                {"1004", "手机未安装手Q，请安装后重试"}, {"1005", "手机手Q版本太低，请升级后重试"},
                {"2000", "手机未安装微信，请安装后重试"}, {"2001", "手机微信版本太低，请升级后重试"},
                {"2002", "已取消授权登录"}, {"2003", "已取消授权登录"}, {"2004", "微信登录失败，请重试"},
                {"3101", "您的账号没有进行实名认证，请实名认证后重试"}, {"9999", null}, {"3100", null}};
        for (String[] c : cases) {
            // A stored user is re-seeded before every case, so each flag starts from a signed-in
            // state and the reset can be seen.
            AccountManager.getInstance().saveUserInfo(activity, new JSONObject("{\"data\":{\"user_id\":\"1\"}}"));
            int toasts = ShadowToast.shownToastCount();
            UserLoginRet ret = new UserLoginRet();
            ret.flag = Integer.parseInt(c[0]);
            sdk(activity).OnLoginNotify(ret);
            if (c[1] == null) {
                // For the silent flags 9999 and 3100 the toast count must stay unchanged; the flag
                // is passed as the assertion message.
                assertEquals(c[0], toasts, ShadowToast.shownToastCount());
            } else {
                assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            }
            // Login info must be null after every flag except 3100; for example 1001 clears it
            // while 3100 keeps it.
            assertEquals(c[0], "3100".equals(c[0]), AccountManager.getInstance().getLoginInfo(activity) != null);
        }
        // After the last case the login dialog must be showing again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Reads MainActivity's private mGzyxsdkapi by reflection and casts it to YsdkImpl, so tests
     * can call its callbacks directly; renaming that field makes this throw NoSuchFieldException.
     */
    static YsdkImpl sdk(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("mGzyxsdkapi");
        field.setAccessible(true);
        return (YsdkImpl) field.get(activity);
    }

    /**
     * Depth-first search, children visited in index order, for the first TextView whose text
     * equals text exactly; returns null when nothing matches.
     */
    static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
