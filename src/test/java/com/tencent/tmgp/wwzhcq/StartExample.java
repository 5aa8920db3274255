package com.tencent.tmgp.wwzhcq;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The start: the host's part only. Starts the API server replacement, creates APP and MainActivity
 * as Android does, runs past the 500 ms login request and prints the screen and the server's requests.
 * Run with: mvn -B test -Dtest=StartExample
 */
public class StartExample extends AppTestCase {

    @Test
    public void start() throws Exception {
        startMain();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.installs.size() == 1;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("屏幕: " + (dialog != null && dialog.isShowing() ? "登录对话框" : "无对话框"));
        if (dialog != null) {
            print(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("服务器收到的请求: " + server.requests);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence word = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (word != null && word.length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + word
                    + (view.hasOnClickListeners() ? " (按钮)" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
