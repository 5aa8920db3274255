/*
 * Checks the back-key flow: back on MainActivity starts GZYXActivity for result with request code
 * 34, and each of the page's two buttons finishes it with result code 34. Cancel answers -1 in
 * ACTIVITY_SEND_DATA and MainActivity stays open, while exit answers 0.
 */
package com.tencent.tmgp.wwzhcq;

import android.content.Intent;

import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.ui.GZYXActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackKeyTest extends AppTestCase {

    /** Presses back on the game, opens the exit page the app asked for and taps one of its buttons. */
    private static GZYXActivity pressBackAndTap(MainActivity main, String button) {
        main.onBackPressed();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The test expects 34 as the request code, the SHOW_TAG_FRAGMENT extra and the result
        // code, so a change to one value shows up in all three assertions.
        assertEquals(34, request.requestCode);
        assertEquals(34, request.intent.getIntExtra("SHOW_TAG_FRAGMENT", 0));
        GZYXActivity page = Robolectric.buildActivity(GZYXActivity.class, request.intent).setup().get();
        page.findViewById(CommonUtils.resolveId(page, button)).performClick();
        assertTrue(page.isFinishing());
        assertEquals(34, shadowOf(page).getResultCode());
        return page;
    }

    @Test
    public void backOpensTheExitPageWhereCancelKeepsTheGameAndExitAnswersZero() throws Exception {
        MainActivity main = startMain();

        GZYXActivity cancelled = pressBackAndTap(main, "gz_exit_btn_cancel");
        Intent answer = shadowOf(cancelled).getResultIntent();
        // The default of 1 matches neither expected answer, so a missing extra fails instead of
        // passing.
        assertEquals(-1, answer.getIntExtra("ACTIVITY_SEND_DATA", 1));
        // Hands the page's result back to MainActivity as Android would; a -1 answer must leave it
        // running.
        shadowOf(main).receiveResult(cancelled.getIntent(), 34, answer);
        assertFalse(main.isFinishing());

        GZYXActivity exited = pressBackAndTap(main, "gz_exit_btn_exit");
        assertEquals(0, shadowOf(exited).getResultIntent().getIntExtra("ACTIVITY_SEND_DATA", 1));
    }
}
