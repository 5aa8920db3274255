/*
 * Checks the runtime-permission page the SDK opens for the game. resultPermissions on
 * MainActivity's SDK object starts GZYXActivity with fragment tag 38, and that page requests the
 * listed permissions. A grant, or 退出 on the rationale dialog, finishes the page and lets the init
 * request reach the server. A denial without rationale leads to the app's settings screen, and
 * coming back asks again. ask performs the shared first half and returns the built page.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.ui.GZYXActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PermissionTest extends AppTestCase {
    /**
     * A single permission is enough to drive every branch.
     */
    private static final String[] PERMS = {"android.permission.RECORD_AUDIO"};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /** The game asks the SDK for its permissions right after start, before the login's init. */
    private GZYXActivity ask(MainActivity main) throws Exception {
        Field sdk = MainActivity.class.getDeclaredField("mGzyxsdkapi");
        sdk.setAccessible(true);
        ((GZYXSDKAPI) sdk.get(main)).resultPermissions(main, PERMS);
        // The intent the SDK started for result is replayed into a real GZYXActivity, since
        // Robolectric records started activities without launching them.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(38, intent.getIntExtra("SHOW_TAG_FRAGMENT", 0));
        GZYXActivity page = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        // The page must request exactly PERMS when created.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(PERMS, asked.requestedPermissions);
        return page;
    }

    @Test
    public void grantedPermissionsRunInitAndClose() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GZYXActivity page = ask(main);
        // Init must not have reached the server while the permission request is pending.
        assertFalse(server.requests.contains("/AppInit/initData"));
        // The grant goes through the application shadow, so permission checks made after the
        // callback see it.
        shadowOf(main.getApplication()).grantPermissions(PERMS);
        page.onRequestPermissionsResult(99, PERMS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(page.isFinishing());
        // Init then runs and the install is reported exactly once.
        idleUntil(() -> server.requests.contains("/AppInit/initData") && server.installs.size() == 1);
    }

    @Test
    public void denialShowsRationaleOrSettingsDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rationale to show: 温馨提示 with 退出 / 设置; 退出 runs init and closes.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
        GZYXActivity page = ask(main);
        // With rationale enabled, a denial shows the 温馨提示 dialog.
        page.onRequestPermissionsResult(99, PERMS, DENIED);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertNotNull(LoginTest.findByText(rationale.getWindow().getDecorView(), "温馨提示"));
        LoginTest.findByText(rationale.getWindow().getDecorView(), "退出").performClick();
        assertTrue(page.isFinishing());
        idleUntil(() -> server.requests.contains("/AppInit/initData"));

        // "Don't ask again": the settings dialog's 设置 opens the app's details; coming back asks again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], false);
        // ask is repeated on the same MainActivity, now with rationale off.
        page = ask(main);
        page.onRequestPermissionsResult(99, PERMS, DENIED);
        Dialog settings = ShadowDialog.getLatestDialog();
        LoginTest.findByText(settings.getWindow().getDecorView(), "设置").performClick();
        ShadowActivity.IntentForResult details = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        // The settings intent targets this app through a package: URI built from its package name.
        assertEquals("package:" + main.getPackageName(), details.intent.getDataString());
        ShadowActivity.PermissionsRequest first = shadowOf(page).getLastRequestedPermission();
        // Returning from settings with result code 0 must start a new permission request, a
        // different object from before, while the page stays open.
        shadowOf(page).receiveResult(details.intent, 0, null);
        assertNotSame(first, shadowOf(page).getLastRequestedPermission());
        assertFalse(page.isFinishing());
    }
}
