/*
 * Draws a translucent full-size overlay with a centered spinner and forwards every tap on it to
 * the listener's onFinish. After dismiss the view stays attached but hidden, and with the listener
 * cleared, later taps reach nothing.
 */
package com.melrolor.sdk.api.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-window overlay with a centered spinner. A tap on it calls listener.onFinish.
 */
public class LoadingView extends FrameLayout {

    private LoadingListener listener;

    public LoadingView(Context context, LoadingListener listener) {
        super(context);
        this.listener = listener;
        // #66000000 parses to black with alpha 0x66, so whatever lies beneath stays visible but
        // dimmed.
        setBackgroundColor(Color.parseColor("#66000000"));
        ProgressBar progressBar = new ProgressBar(context);
        addView(progressBar, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check is what makes taps after dismiss harmless, since dismiss nulls
                // the field.
                if (LoadingView.this.listener != null) {
                    LoadingView.this.listener.onFinish();
                }
            }
        });
    }

    /**
     * Clearing the listener after hiding means onFinish can no longer fire from this view, even
     * though it remains in the hierarchy.
     */
    public void dismiss() {
        setVisibility(View.GONE);
        listener = null;
    }

    public interface LoadingListener {
        void showLoadingView();

        void hideLoadingView();

        void onFinish();
    }
}
