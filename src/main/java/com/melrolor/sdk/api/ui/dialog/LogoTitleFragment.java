/*
 * Abstract base whose layout has a logo title bar with one icon and a frame that receives the
 * subclass's content view. Clicks on the icon go to the host's onKefu. Any other view registered
 * with this fragment as its listener is routed to onContentClick with the view id.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class LogoTitleFragment extends BaseFragment implements View.OnClickListener {

    private ImageView kefuIcon;
    private FrameLayout contentLayout;

    protected abstract View createContent();

    protected abstract void onContentClick(int id);

    @Override
    protected int getLayoutId() {
        return resolveLayoutId("gz_fragment_base_title_logo");
    }

    /**
     * createContent runs inside initViews, so subclass fields it assigns exist before
     * onContentReady.
     */
    @Override
    protected void initViews(View root) {
        View title = root.findViewById(resolveViewId("gz_main_in_title"));
        kefuIcon = title.findViewById(resolveViewId("gz_title_logo_iv_kefu"));
        contentLayout = root.findViewById(resolveViewId("gz_base_title_fl_content"));
        contentLayout.addView(createContent());
        kefuIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == resolveViewId("gz_title_logo_iv_kefu")) {
            if (listener != null) {
                listener.onKefu();
            }
        } else {
            // Every id except the icon's reaches the subclass, which must ignore ids it doesn't
            // own.
            onContentClick(viewId);
        }
    }
}
