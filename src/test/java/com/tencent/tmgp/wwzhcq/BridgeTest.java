/*
 * Drives the gzyx bridge of a signed-in game view the way page script would and checks what the
 * host does. openUrl shows a WebDialog, openApp starts only a browsable activity that accepts the
 * link and otherwise shows the install toast, toast works from a non-UI thread, and the load calls
 * add and remove the fragment tagged load. After each call the main looper is idled, because the
 * bridge only posts the work.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.tencent.tmgp.wwzhcq.weblib.ui.WebDialog;
import com.tencent.tmgp.wwzhcq.weblib.view.GWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppTestCase {

    @Test
    public void gamePageOpensUrlsAndAppsToastsAndTogglesTheLoadingView() throws Exception {
        MainActivity main = loginWithQq();
        // The bridge object is fetched from the shadow, so its calls run exactly as page script
        // would trigger them.
        final GWebView.JsBridge bridge = (GWebView.JsBridge) shadowOf(findGameView(main)).getJavascriptInterface("gzyx");

        bridge.openUrl("https://h5.api-host.example/notice.html");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDialog && dialog.isShowing());
        WebView page = dialog.findViewById(R.id.web_dialog_wv);
        assertEquals("https://h5.api-host.example/notice.html", shadowOf(page).getLastLoadedUrl());
        dialog.findViewById(R.id.web_dialog_close).performClick();
        assertFalse(dialog.isShowing());

        // A link that only a non-browsable activity takes opens nothing.
        shadowOf(main.getApplication()).checkActivities(true);
        bridge.openApp("intent:#Intent;component=" + main.getPackageName() + "/com.melrolor.sdk.ui.GZYXActivity;end");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装对应客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // No installed activity handles this scheme, so the same toast is expected.
        bridge.openApp("mqqwpa://im/chat?uin=123");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装对应客户端", ShadowToast.getTextOfLatestToast());

        // Registers a browsable, default handler for the weixin scheme so the next link resolves.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("weixin");
        ComponentName wx = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(wx);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(wx, filter);
        bridge.openApp("weixin://dl/chat");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("weixin://dl/chat", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // resolveActivity confirms that the started intent targets the handler registered above.
        assertEquals(wx, started.resolveActivity(main.getPackageManager()));

        // JS calls arrive on the bridge's own thread, where a toast could not be made.
        Thread js = new Thread(() -> bridge.toast("领取成功"));
        js.start();
        js.join();
        // join only guarantees the Runnable is posted; idling the main looper is what runs
        // control.toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());

        bridge.showLoadFragment();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment load = main.getFragmentManager().findFragmentByTag("load");
        assertTrue(load.isAdded());
        // The fragment's view must sit directly inside main_root_fl, the id getRootLayoutID
        // returns.
        assertEquals(R.id.main_root_fl, ((View) load.getView().getParent()).getId());
        bridge.hideLoadFragment();
        shadowOf(Looper.getMainLooper()).idle();
        // Removal, not hiding, is expected: the tag no longer resolves at all.
        assertNull(main.getFragmentManager().findFragmentByTag("load"));
    }
}
