/*
 * Shows a full-screen dialog with three image buttons (qq, wx and kefu) and forwards each accepted
 * click to a LoginDialogListener. The layout, style and view ids are looked up by name at runtime
 * through CommonUtils, so the host app must define resources with exactly these names. Clicks are
 * dropped when no listener was given or when CommonUtils.isFastClick() reports a repeat.
 */
package com.melrolor.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.melrolor.sdk.api.util.CommonUtils;

public class LoginDialog extends Dialog implements DialogInterface.OnDismissListener,
        View.OnClickListener {

    private ImageView qqButton, wxButton, kefuButton;

    private LoginDialogListener listener;

    public LoginDialog(@NonNull Context context, LoginDialogListener listener) {
        // The style id is resolved from its name rather than from R, so a missing resource only
        // shows up at runtime.
        super(context, CommonUtils.getStyleId(context, "gz_style_dialog_fullscreen"));
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonUtils.resolveLayout(getContext(), "gz_ysdk_dialog_login"));
        // Back key and outside touches do not close the dialog; only code can dismiss it.
        setCancelable(false);
        setOnDismissListener(this);

        //title
        View titleView = findViewById(getResourceId("gz_ysdk_login_title"));
        // The kefu button must sit inside the title view; if the title view is not found, this
        // call throws a NullPointerException.
        kefuButton = titleView.findViewById(getResourceId("gz_title_logo_iv_kefu"));

        //content
        qqButton = findViewById(getResourceId("gz_ysdk_login_iv_qq"));
        wxButton = findViewById(getResourceId("gz_ysdk_login_iv_wx"));

        kefuButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);
    }

    private int getResourceId(String name) {
        return CommonUtils.resolveId(getContext(), name);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {


    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (CommonUtils.isFastClick()) {
            return;
        }
        // Ids are resolved again on every click and compared by value; a view matching none of the
        // three names does nothing.
        if (v.getId() == getResourceId("gz_ysdk_login_iv_qq")) {
            listener.onQqClick();
        } else if (v.getId() == getResourceId("gz_ysdk_login_iv_wx")) {
            listener.onWxClick();
        } else if (v.getId() == getResourceId("gz_title_logo_iv_kefu")) {
            listener.onKefuClick();
        }
    }

    /**
     * Each method is called once per accepted click and takes no arguments.
     */
    public interface LoginDialogListener {

        void onQqClick();

        void onWxClick();

        void onKefuClick();
    }
}
