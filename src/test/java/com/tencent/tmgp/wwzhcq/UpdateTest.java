/*
 * Drives the game's update flow under Robolectric against the test server. When the server holds a
 * newer version, the start opens the update page. Its button downloads through DownloadService and
 * hands the package to the installer, and a forced update turns cancel into copying the download
 * link. Each test sets server fields or the cached init data before anything starts, then uses
 * idleUntil to wait for the asynchronous answer before it asserts.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolor.sdk.api.ActionCallback;
import com.melrolor.sdk.api.download.DownloadService;
import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.ui.GZYXActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.Okio;

import static com.tencent.tmgp.wwzhcq.KefuTest.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestCase {
    /**
     * Activities and services started from the application context are recorded on this
     * application's shadow, so the update page and the download service are looked up here and not
     * on an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** With version 1.1 on the server, the start opens the update page from the application context. */
    private GZYXActivity startWithUpdate() throws Exception {
        server.currentVersion = "1.1";
        startMain();
        // peek leaves the recorded start queued, so the next line can still take it with
        // getNextStartedActivity.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(35, intent.getIntExtra("SHOW_TAG_FRAGMENT", 0));
        // Robolectric only records a started intent and never launches it, so the page is built by
        // hand from the captured intent and run through setup to a resumed state.
        GZYXActivity page = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        assertEquals("发现新版本 v1.1", text(page, "gz_update_tv_title"));
        assertEquals(server.updateContent, text(page, "gz_update_tv_content"));
        return page;
    }

    @Test
    public void updatePageDownloadsWithProgressInstallsAndCancelCloses() throws Exception {
        GZYXActivity page = startWithUpdate();
        TextView button = (TextView) view(page, "gz_update_btn_update");
        List<String> shown = new ArrayList<>();
        // The watcher records every text the button shows, so the whole sequence of download
        // states can be checked afterwards, not only the final one.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        button.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // The click only records a service start, so the service is created and handed that intent
        // here, with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        idleUntil(() -> "立即安装".equals(button.getText().toString()));
        // After the waiting and connecting labels come the progress labels. The entry before last
        // is 100% because the last recorded text is the install label that ended the wait.
        assertEquals(Arrays.asList("等待中", "连接中"), shown.subList(0, 2));
        assertTrue(shown.get(2).startsWith("已下载:"));
        assertEquals("已下载:100%", shown.get(shown.size() - 2));
        assertEquals(100, ((ProgressBar) view(page, "gz_update_pb")).getProgress());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves that the URI resolves to exactly the bytes
        // the server served, all DOWNLOAD_SIZE of them.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(server.downloadBytes(), Okio.buffer(Okio.source(in)).readByteArray());
        }

        // Without a forced update, cancel finishes the page.
        view(page, "gz_update_btn_cancel").performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void forcedUpdateCopiesTheLinkAndAFailedDownloadOffersRetry() throws Exception {
        // Set before the start so the server puts force_update into the app_setting it answers
        // with.
        server.forceUpdate = 1;
        GZYXActivity page = startWithUpdate();
        assertEquals("复制下载地址", text(page, "gz_update_btn_cancel"));
        view(page, "gz_update_btn_cancel").performClick();
        ClipboardManager clipboard = page.getSystemService(ClipboardManager.class);
        assertEquals(server.downloadUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制游戏下载地址，可在游览器打开下载", ShadowToast.getTextOfLatestToast());
        // A forced update keeps the page open after copying; compare the finish on cancel in the
        // test above.
        assertFalse(page.isFinishing());

        // The service's failure code (6) is not reached by a good download: send it as the service does.
        page.sendBroadcast(new Intent("com.melrolor.sdk.api.ui.fragment.DownloadReceiver").putExtra("KEY_DOWNLOAD_TYPE", 6));
        idleUntil(() -> "重试".equals(text(page, "gz_update_btn_update")));
    }

    @Test
    public void aCachedUpdateForTheInstalledVersionOpensNoPage() throws Exception {
        // The cached setting names version 1.0, the server's default currentVersion, so it offers
        // nothing newer than the installed version.
        JSONObject setting = new JSONObject().put("version", "1.0").put("download_url", server.downloadUrl());
        AccountManager.getInstance().saveDynamicInitData(app, new JSONObject().put("app_setting", setting).toString());
        startMain();
        // Waiting for the refresh request means a page opened by the fresh answer would also have
        // been recorded before the check below.
        idleUntil(() -> server.requests.contains("/AppInit/dynamicInitData"));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void aRefreshAfterTheCachedCopyReportsNoFailure() throws Exception {
        // The server rejects any request whose game_id is not its GAME_ID, 1001, so this id must
        // match it.
        AccountManager.getInstance().putString(app, "game_id", "1001");
        // A cached copy with only an empty app_setting exists before the fetch, and it is what the
        // refresh replaces.
        AccountManager.getInstance().saveDynamicInitData(app, new JSONObject().put("app_setting", new JSONObject()).toString());
        List<String> results = new ArrayList<>();
        ServerApi.API.fetchDynamicInitData(app, true, new ActionCallback() {
            public void onSuccess(int stype, String data) {
                results.add("onSuccess " + stype);
            }
            public void onFailure(int stype, String message) {
                results.add("onFailure " + message);
            }
        });
        // Only the server's answer carries all_setting, so its presence shows the refreshed copy
        // has been saved.
        idleUntil(() -> AccountManager.getInstance().getDynamicInitData(app).has("all_setting"));
        // Exactly one callback, a success with stype 0; a failure reported after the cached copy
        // would add a second entry.
        assertEquals(Arrays.asList("onSuccess 0"), results);
    }

    private static String text(GZYXActivity page, String name) {
        return ((TextView) view(page, name)).getText().toString();
    }
}
