/*
 * Keeps the screen on and runs a runtime-permission flow whose outcome reaches the
 * onPermissionGranted and onPermissionDenied hooks that subclasses override. The permission list
 * comes from AccountManager, and the first time none is stored, a default of external-storage
 * write and phone-state read is saved. Missing permissions are requested under code 99. A denial
 * opens one of two dialogs: a rationale dialog that asks again, or a settings dialog that opens
 * the app's system details page. Returning from that page (code 99 in onActivityResult) restarts
 * the whole request. Cancel on the rationale dialog is the only call to onPermissionDenied here.
 */
package com.melrolor.sdk.api.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.WindowManager;

import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.ui.view.AlertDialog;
import com.melrolor.sdk.api.ui.view.AlertInfo;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.Logger;

import java.util.Arrays;
import java.util.HashSet;

public class PermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            startPermissionRequest();
        }
    }

    public void startPermissionRequest() {
        String[] customPermissions = AccountManager.getInstance().getCustomPermissions(getApplicationContext());
        // Null means no list is stored yet. The default pair is saved first so that later calls,
        // including the rationale dialog's confirm, read the same list back.
        if (customPermissions == null) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            };
            AccountManager.getInstance().setCustomPermissions(this.getApplicationContext(),
                    new HashSet<>(Arrays.asList(permissions)));
            Logger.info("使用默认的请求权限-");
            requestPermissionsIfNeeded(permissions);

        } else {
            Logger.info("使用自定义的请求权限-" + Arrays.toString(customPermissions));
            requestPermissionsIfNeeded(customPermissions);
        }
    }

    protected boolean requestPermissionsIfNeeded(String[] permissions) {
        Logger.info("请求权限---------");
        int sdkVersion = DeviceInfo.getSdkVersion(getApplicationContext());
        //6.0或以上权限检查
        if (sdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (sdkVersion >= Build.VERSION_CODES.M) {
                    //此功能需要23或以上才能调用
                    if (ActivityCompat.checkSelfPermission(this,
                            permission) != PackageManager.PERMISSION_GRANTED) {
                        // At the first missing permission the whole array is requested, and false
                        // is returned while the answer is pending in onRequestPermissionsResult.
                        // If none is missing, the loop ends and the method reports a grant and
                        // returns true.
                        ActivityCompat.requestPermissions(this, permissions, 99);
                        return false;
                    }
                } else {
                    //兼容6.0以下版本
                    if (PermissionChecker.checkSelfPermission(this,
                            permission) != PermissionChecker.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, permissions, 99);
                        return false;
                    }
                }
            }
        }
        onPermissionGranted();
        return true;
    }

    // 权限已全部取得
    protected void onPermissionGranted() {
        Logger.info("******授权成功**********");
    }

    protected void onPermissionDenied() {
        Logger.info("******授权失败**********");
    }

    /**
     * The rationale dialog asks again on confirm, using the stored list or just the denied
     * permission, and gives up through onPermissionDenied on cancel.
     */
    protected void showRationaleDialog(final String permission) {
        AlertInfo alertInfo = new AlertInfo(
                getString(CommonUtils.resolveString(this, "gz_dialog_msg_title_wxts")),
                getString(CommonUtils.resolveString(this, "gz_permissions_no_authorization_msg")),
                getString(CommonUtils.resolveString(this, "gz_permissions_ext")),
                getString(CommonUtils.resolveString(this, "gz_permissions_set")));
        AlertDialog alertDialog = new AlertDialog(this, alertInfo, new AlertDialog.AlertActionListener() {
            @Override
            public void onCancel(View v) {
                onPermissionDenied();
            }

            @Override
            public void onConfirm(View v) {  // 点击设置
                String[] customPermissions = AccountManager.getInstance().getCustomPermissions(getApplicationContext());
                if (customPermissions == null) {
                    requestPermissionsIfNeeded(new String[]{permission});
                } else {
                    requestPermissionsIfNeeded(customPermissions);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * In the settings dialog, cancel falls back to the rationale dialog rather than giving up.
     * Confirm opens the app's details page under code 99, so onActivityResult reruns
     * startPermissionRequest when the user comes back.
     */
    protected void showSettingsDialog(final String permission) {
        AlertInfo alertInfo = new AlertInfo(
                getString(CommonUtils.resolveString(this, "gz_dialog_msg_title_wxts")),
                getString(CommonUtils.resolveString(this, "gz_permissions_no_authorization_msg")),
                getString(CommonUtils.resolveString(this, "gz_permissions_ext")),
                getString(CommonUtils.resolveString(this, "gz_permissions_set")));
        AlertDialog alertDialog = new AlertDialog(this, alertInfo, new AlertDialog.AlertActionListener() {
            @Override
            public void onCancel(View v) {
                // 再次请求权限
                showRationaleDialog(permission);
            }

            @Override
            public void onConfirm(View v) {  // 点击设置
                try {
                    String packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", packageName, null);
                    intent.setData(uri);
                    startActivityForResult(intent, 99);
                } catch (Exception e) {
                    // If building or starting the settings intent throws, it is only printed and
                    // the permission flow stops with no hook called.
                    e.printStackTrace();
                }
            }
        });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 99) {
            // When either array is empty, neither hook nor dialog is called and the flow stops.
            if (grantResults.length > 0 && permissions.length > 0) {
                String deniedPermission = findDeniedPermission(permissions, grantResults);
                if (deniedPermission == null) {
                    // 成功
                    onPermissionGranted();
                } else {
                    // When the system says no rationale should be shown, as after a permanent
                    // denial, only the settings page can grant it, so the settings dialog is used.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermission)) {
                        showRationaleDialog(deniedPermission);
                    } else {
                        showSettingsDialog(deniedPermission);
                    }
                }
            }
        }
    }

    /**
     * Walks the results in order, logging each granted permission, and returns the first one not
     * granted, or null if all are granted. For example, with WRITE_EXTERNAL_STORAGE granted and
     * READ_PHONE_STATE denied, it logs the first and returns READ_PHONE_STATE.
     */
    private String findDeniedPermission(String[] permissions, int[] grantResults) {
        String deniedPermission = null;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermission = permissions[i];
                break;
            } else {
                Logger.info(permissions[i] + "授权成功");
            }
        }

        return deniedPermission;
    }

    /**
     * 当窗口获取或失去焦点时调用
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
