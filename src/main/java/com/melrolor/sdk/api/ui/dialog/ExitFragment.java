/*
 * Exit confirmation content placed inside the logo title layout. Both buttons route through the
 * parent's click handler, and the chosen button is reported to the host as a numeric choice.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.view.View;
import android.widget.Button;

public class ExitFragment extends LogoTitleFragment {

    public static ExitFragment newInstance() {
        return new ExitFragment();
    }

    private Button exitButton;
    private Button cancelButton;

    @Override
    protected View createContent() {
        View content = inflateLayout("gz_fragment_exit");
        exitButton = content.findViewById(resolveViewId("gz_exit_btn_exit"));
        cancelButton = content.findViewById(resolveViewId("gz_exit_btn_cancel"));
        // Registering the fragment itself as listener sends these clicks to
        // LogoTitleFragment.onClick, which forwards non-title ids to onContentClick.
        exitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return content;
    }

    @Override
    protected void onContentClick(int id) {
        // Ids are resolved by name again and compared with the clicked view's id; an id that
        // matches neither button is ignored.
        if (id == resolveViewId("gz_exit_btn_exit")) {
            listener.onButtonClick(0);
        } else if (id == resolveViewId("gz_exit_btn_cancel")) {
            listener.onButtonClick(-1);
        }
    }

    @Override
    protected void onContentReady() {

    }
}
