/*
 * Callbacks the host activity implements so the dialog fragments can report button results,
 * navigation, close requests, URLs, web pages and messages.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.app.Fragment;

public interface DialogCallback {
    /**
     * ExitFragment passes 0 for its exit button and -1 for cancel.
     */
    void onButtonClick(int which);

    void onBack(Fragment current);

    void onClose(Fragment current);

    void onKefu();

    void onFeedback();

    boolean openUrl(String url, boolean isFinish);

    void showMessage(String message);

    void showWebPage(String title, String url);

    void closeFeedback();

    void closeWebPage();

    void onRestart();

    void onFinish();
}
