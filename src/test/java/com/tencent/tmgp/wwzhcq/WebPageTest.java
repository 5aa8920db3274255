/*
 * Checks the web page opened after a QQ login for a popup message that carries a web_url. The page
 * loads that URL and shows a loading overlay only between page start and page finish. It also
 * loads a link sent to GZYXActivity by URI and passes a picked file back to the page's chooser
 * callback. The test ends by checking that back walks the history before closing, and that close
 * leaves at once.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrolor.sdk.api.ui.view.LoadingView;
import com.melrolor.sdk.ui.GZYXActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static com.tencent.tmgp.wwzhcq.KefuTest.topPage;
import static com.tencent.tmgp.wwzhcq.KefuTest.view;
import static com.tencent.tmgp.wwzhcq.KefuTest.webViewOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebPageTest extends AppTestCase {
    private static final String URL = "https://h5api.api-host.example/activity/index.html";
    private static final String LINK = "https://h5api.api-host.example/activity/rule.html";

    @Test
    public void popupWebPageLoadsUnderOverlayTakesLinksAndFilesAndBackOrCloseLeave() throws Exception {
        // The message is added before login so that it is already on the server when the page for
        // it is requested.
        server.addMessage("1", "活动", "开服活动", 2, URL);
        MainActivity main = loginWithQq();
        // This page is started for result from the main activity, unlike the update page, which
        // starts from the application.
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(36, intent.getIntExtra("SHOW_TAG_FRAGMENT", 0));
        GZYXActivity page = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        WebView web = webViewOf(topPage(page));
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(URL, shadowWeb.getLastLoadedUrl());

        // ShadowWebView loads nothing, so the client's page callbacks are called by hand to drive
        // the overlay.
        WebViewClient client = shadowWeb.getWebViewClient();
        client.onPageStarted(web, URL, null);
        assertTrue(hasOverlay(page));
        client.onPageFinished(web, URL);
        assertFalse(hasOverlay(page));

        // A link sent to GZYXActivity by URI loads in the open page.
        Activity forward = Robolectric.buildActivity(GZYXActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get();
        // The forwarding activity finishes itself. The load into the open page is posted, so the
        // main looper is idled before the URL is checked.
        assertTrue(forward.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LINK, shadowWeb.getLastLoadedUrl());

        // File choosing: the picker's result reaches the page's callback through the activity.
        Uri[][] chosen = new Uri[1][];
        // The lambda keeps whatever URIs reach the callback, and true means the page takes over
        // the chooser.
        assertTrue(shadowWeb.getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null));
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers the picker's result through the page's own onActivityResult,
        // which is the path being tested.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);

        // Back walks the history first, then closes; close closes at once.
        shadowWeb.pushEntryToHistory(URL);
        shadowWeb.pushEntryToHistory(LINK);
        view(page, "gz_title_back").performClick();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(page.isFinishing());
        view(page, "gz_title_back").performClick();
        assertTrue(page.isFinishing());
        // A new page is built from the same intent because the first one is already finishing.
        page = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        view(page, "gz_title_close").performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * True when the last child of the decor view is a LoadingView, meaning the overlay lies above
     * the page's content.
     */
    private static boolean hasOverlay(Activity page) {
        ViewGroup decor = (ViewGroup) page.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1) instanceof LoadingView;
    }
}
