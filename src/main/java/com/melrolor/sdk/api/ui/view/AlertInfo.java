/*
 * Holds the four texts an AlertDialog shows. They are fixed at construction and read through
 * getters.
 */
package com.melrolor.sdk.api.ui.view;

/**
 * Texts of an AlertDialog. A null right button is not shown.
 */
public class AlertInfo {
    private String title;
    private String message;
    private String leftButton;
    private String rightButton;

    /**
     * Pass null as rightButton to get a single-button dialog.
     */
    public AlertInfo(String title, String message, String leftButton, String rightButton) {
        this.title = title;
        this.message = message;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLeftButton() {
        return leftButton;
    }

    public String getRightButton() {
        return rightButton;
    }
}
