/*
 * Exercises the customer service screens of GZYXActivity against the test server. The first test
 * opens them from the login dialog's service icon with extra 37 and covers the FAQ list with
 * pull-to-refresh, the group rows, the hidden title taps that switch logging and the test
 * environment, an answer page and the chat page. The second reaches them from the exit page of a
 * signed-in player and covers the feedback form, from validation through picture upload to
 * sending. Views are found by resource name, and topPage returns the fragment currently in
 * gz_gzyx_main_fl_show.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.ui.GZYXActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class KefuTest extends AppTestCase {

    @After
    public void leaveTestEnvironment() {
        // ServerApi.API outlives the test, so a run that stops midway must not leave the test
        // environment on for the next one.
        ServerApi.API.setDebug(false);
    }

    static View view(Activity activity, String name) {
        return activity.findViewById(CommonUtils.resolveId(activity, name));
    }

    static Fragment topPage(Activity activity) {
        // Idling first lets pending fragment transactions commit, so the lookup sees the page just
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(CommonUtils.resolveId(activity, "gz_gzyx_main_fl_show"));
    }

    static View pageView(Fragment page, String name) {
        return page.getView().findViewById(CommonUtils.resolveId(page.getActivity(), name));
    }

    static WebView webViewOf(Fragment page) {
        // The page's web view is taken as the first child of its content container.
        return (WebView) ((ViewGroup) pageView(page, "gz_base_title_fl_content")).getChildAt(0);
    }

    static CharSequence titleOf(Fragment page) {
        return ((TextView) pageView(page, "gz_title_tv_title")).getText();
    }

    @Test
    public void servicePageListsRefreshesCopiesOrOpensGroupsShowsAnswersAndChat() throws Exception {
        server.addFaq("2", "如何联系客服？", "点击人工客服。");
        server.addQqGroup("官方群：", "987654321", "https://qm.qq.com/q/official");
        server.addQqGroup("公会群：", "555", "intent:#Intent;component=com.tencent.tmgp.sl.zjxj/com.melrolor.sdk.ui.GZYXActivity;end");
        MainActivity main = startMain();
        click(ShadowDialog.getLatestDialog(), "gz_title_logo_iv_kefu");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(37, intent.getIntExtra("SHOW_TAG_FRAGMENT", 0));
        GZYXActivity page = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        ListView list = (ListView) view(page, "gz_kefu_lv");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(page, "gz_kefu_srl");
        // Waits until the first load has filled two rows and the spinner has stopped.
        idleUntil(() -> list.getCount() == 2 && !refresh.isRefreshing());

        // Pull to refresh: a new request fills the new entry and stops the spinner.
        server.addFaq("3", "账号被盗怎么办？", "请联系人工客服。");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertTrue(refresh.isRefreshing());
        idleUntil(() -> list.getCount() == 3 && !refresh.isRefreshing());
        // Exactly two /fqa/service requests: the first load and this refresh.
        assertEquals(2, Collections.frequency(server.requests, "/fqa/service"));

        // QQ groups: without a url the number is copied, with one the link opens.
        ViewGroup groups = (ViewGroup) view(page, "gz_kefu_linl_qqqs");
        // Row 0 is a group the server already holds without a url, so its number 123456789 is
        // copied; rows 1 and 2 are the two groups added above.
        groups.getChildAt(0).performClick();
        ClipboardManager clipboard = page.getSystemService(ClipboardManager.class);
        assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已将号码复制到剪切板", ShadowToast.getTextOfLatestToast());
        // A browser registered for https lets the url row's link resolve and be recorded as
        // started.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(browser, filter);
        groups.getChildAt(1).performClick();
        assertEquals("https://qm.qq.com/q/official", shadowOf(page).getNextStartedActivityForResult().intent.getDataString());
        // From here an unresolvable start fails, so the intent link naming a component in a
        // package that is not installed must end in the install toast.
        shadowOf(page.getApplication()).checkActivities(true);
        groups.getChildAt(2).performClick();
        assertEquals("请先安装对应客户端", ShadowToast.getTextOfLatestToast());

        // Hidden title taps: 9 turn logging on, 12 the test environment, 16 both off again.
        View title = pageView(topPage(page), "gz_title_tv_title");
        // Taps add up across calls: 8 leave logging off, the 9th turns it on, the 12th switches
        // the test environment and the 16th turns both off.
        tap(title, 8);
        assertFalse(Logger.enabled);
        tap(title, 1);
        assertEquals("已开启日志", ShadowToast.getTextOfLatestToast());
        // At 9 taps AccountManager already reports debug, while the URL switch is checked only
        // after 12.
        assertTrue(Logger.enabled && AccountManager.getInstance().isDebug(page));
        tap(title, 3);
        assertEquals("已开启测试环境", ShadowToast.getTextOfLatestToast());
        // In the test environment resolveUrl moves the /app prefix into the host and switches to
        // plain http; with it off the url uses https.
        assertEquals("http://app.test.api-host.example/fqa/service", ServerApi.API.resolveUrl("/app/fqa/service"));
        tap(title, 4);
        assertEquals("已关闭日志", ShadowToast.getTextOfLatestToast());
        assertFalse(Logger.enabled || AccountManager.getInstance().isDebug(page));
        assertEquals("https://app.api-host.example/fqa/service", ServerApi.API.resolveUrl("/app/fqa/service"));

        // A question opens its answer page; 人工客服 opens the chat url stored from the FAQ answer.
        list.performItemClick(null, 1, 1);
        assertEquals("如何联系客服？", titleOf(topPage(page)).toString());
        assertEquals(ServerApi.API.getFaqDetailUrl("2"), shadowOf(webViewOf(topPage(page))).getLastLoadedUrl());
        view(page, "gz_kefu_linl_rgkf").performClick();
        assertEquals("人工客服", titleOf(topPage(page)).toString());
        String chat = shadowOf(webViewOf(topPage(page))).getLastLoadedUrl();
        // The chat url must be the server's chatUrl with a query carrying game_id 1001, and it
        // must not carry gzyx_sign.
        assertTrue(chat.startsWith(server.chatUrl + "?") && chat.contains("game_id=1001") && !chat.contains("gzyx_sign"));
    }

    @Test
    public void feedbackFromServicePageUploadsThePictureThenSendsAndCloses() throws Exception {
        // A signed-in player reaches customer service through the exit page's service icon.
        MainActivity main = loginWithQq();
        main.onBackPressed();
        GZYXActivity page = Robolectric.buildActivity(GZYXActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        view(page, "gz_title_logo_iv_kefu").performClick();
        String userId = server.users.values().iterator().next().get("user_id");
        // Waits until the chat url stored by AccountManager carries this player's user_id, which
        // shows that the service page's answer has arrived.
        idleUntil(() -> AccountManager.getInstance().getChatUrl(page).contains("user_id=" + userId));
        view(page, "gz_kefu_linl_yjfk").performClick();
        Fragment feedback = topPage(page);
        assertEquals("意见反馈", titleOf(feedback).toString());
        view(page, "gz_feedback_btn_send").performClick();
        // Sending with an empty message is refused with a toast, before any request.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        ((TextView) view(page, "gz_feedback_et_contact")).setText("13800138000");
        ((TextView) view(page, "gz_feedback_et_msg")).setText("充值后钻石没有到账");
        TextView pic = (TextView) view(page, "gz_feedback_btn_pic");
        pic.performClick();
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        File file = new File(page.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The picker result points at a local three-byte file; those bytes must reach the server's
        // upload store unchanged, and the store's key is then expected as the pic field.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The button text changes only after the upload completes, so waiting on it orders the
        // send after the upload.
        idleUntil(() -> "图片已添加".equals(pic.getText().toString()));
        String url = server.uploads.keySet().iterator().next();
        assertArrayEquals(new byte[]{1, 2, 3}, server.uploads.get(url));

        view(page, "gz_feedback_btn_send").performClick();
        // Sending closes the feedback page, so its detachment marks that the request has finished.
        idleUntil(() -> !feedback.isAdded());
        Map<String, String> sent = server.feedback.get(0);
        // The feedback carries the uploaded picture's url, not the file, together with the
        // signed-in player's user_id.
        assertEquals(Arrays.asList("13800138000", "充值后钻石没有到账", url, userId),
                Arrays.asList(sent.get("contact"), sent.get("msg"), sent.get("pic"), sent.get("user_id")));
        assertEquals("反馈成功，感谢您的支持", ShadowToast.getTextOfLatestToast());
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) view.performClick();
    }
}
