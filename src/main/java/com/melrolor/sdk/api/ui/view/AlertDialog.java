/*
 * Builds a confirmation dialog in code. onCreate lays out a white vertical panel with the
 * AlertInfo title and message and a row of equal-width buttons, adding the right one only when its
 * text is non-null. Both buttons send clicks to onClick, which works out which one was pressed.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.util.DensityUtil;

/**
 * Title, message and up to two buttons. Each button dismisses the dialog and then calls the
 * listener: left is onCancel, right is onConfirm.
 */
public class AlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Read in onCreate, so it must be non-null by the time the dialog is shown.
     */
    private AlertInfo info;
    private AlertActionListener listener;
    private Button leftButton;
    private Button rightButton;

    public AlertDialog(Activity activity, AlertInfo info, AlertActionListener listener) {
        super(activity);
        this.info = info;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the buttons close it, so the listener always hears the choice.
        setCancelable(false);

        // 16 dp converted to pixels for this screen. It pads the panel and spaces the message.
        int pad = DensityUtil.dp2px(getContext().getResources(), 16);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView titleView = new TextView(getContext());
        titleView.setText(info.getTitle());
        titleView.setTextSize(17);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);

        TextView messageView = new TextView(getContext());
        messageView.setText(info.getMessage());
        messageView.setTextSize(14);
        messageView.setTextColor(Color.parseColor("#676767"));
        messageView.setPadding(0, pad, 0, pad);
        root.addView(messageView);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        leftButton = new Button(getContext());
        leftButton.setText(info.getLeftButton());
        leftButton.setOnClickListener(this);
        // Zero width with weight 1 makes the buttons share the row equally. A lone left button
        // fills it.
        buttons.addView(leftButton, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Without right text, rightButton stays null and the row holds only the left button.
        if (info.getRightButton() != null) {
            rightButton = new Button(getContext());
            rightButton.setText(info.getRightButton());
            rightButton.setOnClickListener(this);
            buttons.addView(rightButton, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);

        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        // Dismisses before calling back, so the dialog closes even when no listener is set.
        dismiss();
        if (listener == null) {
            return;
        }
        // Matches the clicked view by identity against the two buttons.
        if (v == leftButton) {
            listener.onCancel(v);
        } else if (v == rightButton) {
            listener.onConfirm(v);
        }
    }

    public interface AlertActionListener {
        void onCancel(View v);

        void onConfirm(View v);
    }
}
