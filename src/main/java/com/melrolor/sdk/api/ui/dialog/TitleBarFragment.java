/*
 * Abstract base whose layout has a title bar with back, close and title views and a frame that
 * receives the subclass's content. Back and close are reported to the host with this fragment.
 * Taps on the title run the counter in onDebugClick, and all other registered views go to
 * onContentClick. Unless a subclass returns true from isFixedHeight, the content frame is given a
 * height read from a dimension resource.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.api.util.CommonUtils;

public abstract class TitleBarFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleView;
    private ImageView backButton;
    private ImageView closeButton;
    private FrameLayout contentLayout;

    /**
     * Taps on the title, counted for the fragment's lifetime and never reset.
     */
    private int clickCount = 0;

    protected abstract View createContent();

    protected abstract void onContentClick(int id);

    @Override
    protected int getLayoutId() {
        return resolveLayoutId("gz_fragment_base_title_back");
    }

    @Override
    protected void initViews(View root) {
        View title = root.findViewById(resolveViewId("gz_main_in_title"));
        backButton = title.findViewById(resolveViewId("gz_title_back"));
        closeButton = title.findViewById(resolveViewId("gz_title_close"));
        titleView = title.findViewById(resolveViewId("gz_title_tv_title"));
        contentLayout = root.findViewById(resolveViewId("gz_base_title_fl_content"));
        contentLayout.addView(createContent());
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        // With the default false, the frame height is replaced by the gz_win_main_height
        // dimension. A subclass returning true keeps the height from its layout.
        if (!isFixedHeight()) {
            contentLayout.getLayoutParams().height = getResources().getDimensionPixelSize(
                    CommonUtils.getDimenId(getActivity(), "gz_win_main_height"));
        }
    }

    protected void onBackClick() {
        if (listener != null) {
            listener.onBack(TitleBarFragment.this);
        }
    }

    protected void onCloseClick() {
        if (listener != null) {
            listener.onClose(TitleBarFragment.this);
        }
    }

    protected boolean isFixedHeight() {
        return false;
    }

    protected void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Resource id 0, which the name lookups return when a string is missing, shows an empty title.
     * Unlike setTitle this doesn't null-check, so it must run after initViews.
     */
    protected void setTitleRes(int resId) {
        if (resId == 0) {
            titleView.setText("");
        } else {
            titleView.setText(resId);
        }
    }

    // Tapping the title repeatedly toggles logging and the test environment
    protected void onDebugClick() {
        // Thresholds trace as follows. Taps 9 through 11 enable logging, and taps 12 through 15
        // also enable the test environment. From tap 16 on, each tap enables both and then
        // disables both, showing all three messages.
        clickCount++;
        if (clickCount > 8) {
            AccountManager.getInstance().setLogEnabled(getActivity(), true);
            listener.showMessage("已开启日志");
        }
        if (clickCount > 11) {
            ServerApi.API.setDebug(true);
            listener.showMessage("已开启测试环境");
        }
        if (clickCount > 15) {
            AccountManager.getInstance().setLogEnabled(getActivity(), false);
            listener.showMessage("已关闭日志");
            ServerApi.API.setDebug(false);
        }
    }

    /**
     * Ids are compared with names resolved on each click. Anything other than the three title
     * views goes to the subclass.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == resolveViewId("gz_title_back")) {
            onBackClick();
        } else if (viewId == resolveViewId("gz_title_close")) {
            onCloseClick();
        } else if (viewId == resolveViewId("gz_title_tv_title")) {
            onDebugClick();
        } else {
            onContentClick(viewId);
        }
    }
}
