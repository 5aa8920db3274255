/*
 * Exercises payment from MainActivity in three ways: pay calls made through the game page's
 * JavaScript bridge named gzyx, YSDK pay results delivered straight to the activity's PayListener,
 * and malformed or unauthorised pay requests. payFromGame is the common path: it calls the bridge,
 * idles once so the loading dialog appears, then waits for that dialog to close as the sign that
 * the server answered. Results are read from the server's recorded orders and conversions and from
 * toasts.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Dialog;
import android.os.Looper;

import com.melrolor.sdk.ui.LoginDialog;
import com.tencent.tmgp.wwzhcq.weblib.view.GWebView;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends AppTestCase {

    /**
     * Order body sent from the game, with total_fee 600 and a cp_order_id.
     */
    private static final String ORDER = "{\"total_fee\":\"600\",\"user_id\":\"10001\",\"body\":\"60元宝\",\"cp_order_id\":\"cp1\"}";

    /** Pays from the game page and idles until the loading view has gone (the server has answered). */
    private void payFromGame(MainActivity main, String json) throws Exception {
        ((GWebView.JsBridge) shadowOf(findGameView(main)).getJavascriptInterface("gzyx")).pay(json);
        // Idling once first lets the loading dialog show, so the dialog captured next is that one
        // and not an older dialog.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
    }

    @Test
    public void unpaidRechargeShowsNothingAndAPaidOneCompletesTheOrder() throws Exception {
        MainActivity main = loginWithQq();

        // With the recharge unpaid, the first pay records one order with paid false and shows no
        // toast.
        payFromGame(main, ORDER);
        assertEquals(1, server.orders.size());
        assertEquals("600", server.orders.get(0).get("total_fee"));
        assertEquals("false", server.orders.get(0).get("paid"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // From here on, YSDKApi reports the recharge as paid.
        YSDKApi.setRechargePaid(true);
        payFromGame(main, ORDER);
        // Two conversions are expected, the register report from login and the purchase report, in
        // either order.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.conversions.size() == 2;
            }
        });
        // The paid attempt adds two order records to the earlier one; the last, at index 2,
        // carries paid true.
        assertEquals(3, server.orders.size());
        Map<String, String> order = server.orders.get(2);
        assertEquals("true", order.get("paid"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> purchase = server.conversions.get(0);
        // Because the two conversions can arrive in either order, the one with convert_type 2 is
        // picked; its identify must equal the paid order's order_id.
        if (!"2".equals(purchase.get("convert_type"))) purchase = server.conversions.get(1);
        assertEquals("2", purchase.get("convert_type"));
        assertEquals(order.get("order_id"), purchase.get("identify"));
    }

    @Test
    public void errorAnswersAndYsdkResultsShowTheirMessages() throws Exception {
        MainActivity main = loginWithQq();
        // The private mGzyxsdkapi is used as a PayListener so pay results can be fed in without
        // the YSDK flow.
        PayListener ysdk = (PayListener) field(main, "mGzyxsdkapi");

        // payRet takes ret, flag and payState: ret 0 with payState 1 is silent, payState 2 toasts
        // 支付异常, and ret -1 with flag 4002 toasts the parameter error.
        ysdk.OnPayNotify(payRet(0, 0, 1));
        assertEquals(0, ShadowToast.shownToastCount());
        ysdk.OnPayNotify(payRet(0, 0, 2));
        assertEquals("支付异常", ShadowToast.getTextOfLatestToast());
        ysdk.OnPayNotify(payRet(-1, 4002, 0));
        assertEquals("支付失败，参数错误", ShadowToast.getTextOfLatestToast());

        // Malformed JSON is rejected with the raw text appended to the toast.
        main.pay("{total_fee:");
        assertEquals("请求参数错误{total_fee:", ShadowToast.getTextOfLatestToast());

        // A body without total_fee ends in that toast and stores no order on the server.
        payFromGame(main, "{\"user_id\":\"10001\"}");
        assertEquals("缺少openid或total_fee", ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());

        // Flag 3100 on pay means an expired login: the login record keeps flag 3100 and
        // LoginDialog shows.
        ysdk.OnPayNotify(payRet(-1, 3100, 0));
        assertEquals("登录过期，请重新登陆", ShadowToast.getTextOfLatestToast());
        UserLoginRet record = new UserLoginRet();
        YSDKApi.getLoginRecord(record);
        assertEquals(3100, record.flag);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Paying without a valid login takes the loading view down again.
        main.pay(ORDER);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Builds a PayRet with only ret, flag and payState set.
     */
    private static PayRet payRet(int ret, int flag, int payState) {
        PayRet r = new PayRet();
        r.ret = ret;
        r.flag = flag;
        r.payState = payState;
        return r;
    }

    /**
     * getDeclaredField searches only the runtime class of owner itself, so a field declared in a
     * superclass is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
