// Stand-in for YSDK (sign-in and billing SDK, not part of this build). login signs
// the device's own account in on QQ or WeChat (open id, pf and tokens made up here, stable per
// platform); queryUserInfo answers that account's profile; recharge answers unpaid unless a
// test has called setRechargePaid(true), then it is paid and credited to BillingLedger;
// handleIntent answers a wake-up carrying EXTRA_WAKEUP_PLATFORM and EXTRA_WAKEUP_OPEN_ID.
// Answers come on the main thread; lifecycle calls do nothing.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.BillingLedger;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.util.UUID;

public class YSDKApi {

    public static final String EXTRA_WAKEUP_PLATFORM = "ysdk_wakeup_platform";
    public static final String EXTRA_WAKEUP_OPEN_ID = "ysdk_wakeup_open_id";

    private static final String TAG = "YSDK";
    private static final int FLAG_NOT_LOGGED_IN = 3100;

    private static UserListener userListener;
    private static BuglyListener buglyListener;
    private static boolean crashHandlerSet;
    private static boolean rechargePaid;

    // The signed-in account; None when nobody is signed in.
    private static ePlatform platform = ePlatform.None;
    private static String openId;

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
        buglyListener = listener;
        if (!crashHandlerSet) {
            crashHandlerSet = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(TAG, "crash extra message: " + buglyListener.OnCrashExtMessageNotify());
                    byte[] data = buglyListener.OnCrashExtDataNotify();
                    Log.e(TAG, "crash extra data: " + (data == null ? 0 : data.length) + " bytes");
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
        }
    }

    /**
     * A test's own hook: true makes recharge answer paid, false (the default) unpaid.
     */
    public static void setRechargePaid(boolean paid) {
        rechargePaid = paid;
    }

    /**
     * Signs in at once, with no authorization step in between, unlike YSDK, whose login hands over
     * to the QQ or WeChat app and reports back later.
     */
    public static void login(ePlatform pf) {
        signIn(pf, madeUp("openid-" + pf.name()));
    }

    public static void logout() {
        platform = ePlatform.None;
        openId = null;
    }

    public static void getLoginRecord(UserLoginRet ret) {
        if (platform == ePlatform.None) {
            ret.flag = FLAG_NOT_LOGGED_IN;
            ret.msg = "not logged in";
            ret.platform = ePlatform.None.val();
            return;
        }
        ret.flag = 0;
        ret.msg = "";
        ret.platform = platform.val();
        ret.open_id = openId;
        ret.pf = "desktop_m_" + platform.name().toLowerCase();
        ret.pf_key = madeUp("pfkey-" + openId);
        ret.setTokens(madeUp("access-" + openId), madeUp("pay-" + openId));
    }

    public static void queryUserInfo(ePlatform pf) {
        final UserRelationRet ret = new UserRelationRet();
        if (pf != ePlatform.None && pf == platform) {
            PersonInfo person = new PersonInfo();
            person.openId = openId;
            person.nickName = (pf == ePlatform.QQ ? "QQ玩家" : "微信玩家") + openId.substring(0, 4);
            person.gender = "男";
            person.country = "中国";
            person.province = "广东";
            person.pictureLarge = "https://avatar.ysdk.invalid/" + openId + ".png";
            person.userId = madeUp("union-" + openId);
            ret.flag = 0;
            ret.persons.add(person);
        } else {
            ret.flag = FLAG_NOT_LOGGED_IN;
            ret.msg = "not logged in";
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                userListener.OnRelationNotify(ret);
            }
        });
    }

    public static void handleIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_WAKEUP_OPEN_ID)) {
            return;
        }
        final ePlatform pf = ePlatform.getEnum(intent.getIntExtra(EXTRA_WAKEUP_PLATFORM, 0));
        final String wakeOpenId = intent.getStringExtra(EXTRA_WAKEUP_OPEN_ID);
        final WakeupRet ret = new WakeupRet();
        ret.platform = pf.val();
        ret.open_id = wakeOpenId;
        boolean sameOrNone = platform == ePlatform.None || (platform == pf && wakeOpenId.equals(openId));
        ret.flag = sameOrNone ? 3302 : 3303;
        onMain(new Runnable() {
            @Override
            public void run() {
                userListener.OnWakeupNotify(ret);
            }
        });
        if (sameOrNone) {
            signIn(pf, wakeOpenId);
        }
    }

    /**
     * Answers at once from the rechargePaid flag, using zoneId only in the log and ignoring
     * isCanChange and appResData; YSDK's recharge shows the player a payment screen instead.
     */
    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
                                String ysdkExt, final PayListener listener) {
        final PayRet ret = new PayRet();
        ret.extendInfo = ysdkExt;
        if (platform == ePlatform.None) {
            ret.ret = -1;
            ret.flag = FLAG_NOT_LOGGED_IN;
            ret.msg = "not logged in";
        } else if (rechargePaid) {
            ret.payState = 0;
            ret.realSaveNum = Integer.parseInt(saveValue);
            BillingLedger.credit(openId, Long.parseLong(saveValue));
        } else {
            ret.payState = 1;
            ret.msg = "unpaid";
        }
        Log.d(TAG, "recharge zone " + zoneId + " value " + saveValue + ": " + ret);
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.OnPayNotify(ret);
            }
        });
    }

    private static void signIn(ePlatform pf, String id) {
        platform = pf;
        openId = id;
        final UserLoginRet ret = new UserLoginRet();
        getLoginRecord(ret);
        onMain(new Runnable() {
            @Override
            public void run() {
                userListener.OnLoginNotify(ret);
            }
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * A stable made-up 32-character id for the given seed.
     */
    private static String madeUp(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").toUpperCase();
    }
}
