/*
 * Builds the feedback form from the gz_fragment_feedback layout, with views and strings looked up
 * by name. The picture button opens an image picker. onActivityResult copies the chosen image to a
 * cache file and uploads it on a worker thread, then posts the returned URL back to the main
 * thread into picUrl. sendFeedback requires a message, then posts contact, message and picUrl
 * through ServerApi.API.postFeedback and shows the server's reply through listener.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.network.JsonResponseHandler;
import com.melrolor.sdk.api.network.ServerApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

/**
 * Feedback page: contact, message and an optional picture. The picture is uploaded as soon as it
 * is picked, and its URL goes out with the feedback.
 */
public class ProgressFragment extends TitleBarFragment {

    /**
     * Matched in onActivityResult. It differs from DataFragment's file-chooser code 10.
     */
    public static final int REQUEST_PICK_IMAGE = 11;

    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    private EditText contactEdit;
    private EditText msgEdit;
    private Button picButton;
    private Button sendButton;
    /**
     * Null until an upload succeeds. A later failed upload resets the button label but keeps the
     * earlier URL.
     */
    private String picUrl;

    @Override
    protected View createContent() {
        View content = inflateLayout("gz_fragment_feedback");
        contactEdit = content.findViewById(resolveViewId("gz_feedback_et_contact"));
        msgEdit = content.findViewById(resolveViewId("gz_feedback_et_msg"));
        picButton = content.findViewById(resolveViewId("gz_feedback_btn_pic"));
        sendButton = content.findViewById(resolveViewId("gz_feedback_btn_send"));
        picButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        return content;
    }

    @Override
    protected void onContentClick(int id) {
        // Ids are looked up by name on each click and compared with the clicked view's id.
        if (id == resolveViewId("gz_feedback_btn_pic")) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else if (id == resolveViewId("gz_feedback_btn_send")) {
            sendFeedback();
        }
    }

    @Override
    protected void onContentReady() {
        setTitleRes(resolveStringId("gz_fragment_feedback_title"));
    }

    private void sendFeedback() {
        // Contact is optional and may be empty. Only the message is required.
        String contact = contactEdit.getText().toString().trim();
        String msg = msgEdit.getText().toString().trim();
        // A message made only of whitespace counts as empty after trimming.
        if (TextUtils.isEmpty(msg)) {
            if (listener != null) {
                listener.showMessage("请输入反馈内容");
            }
            return;
        }
        // With no picture, an empty string is sent in place of null.
        ServerApi.API.postFeedback(getActivity().getApplicationContext(), contact, msg,
                picUrl == null ? "" : picUrl, new JsonResponseHandler<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject result) {
                        if (listener != null) {
                            // Runs on the main thread. The server's msg is shown before the form
                            // is closed.
                            listener.showMessage(result.optString("msg"));
                            listener.closeFeedback();
                        }
                    }

                    @Override
                    protected void onError(JSONObject errorData) {
                        // Prefers err_msg and falls back to msg. If both are missing, an empty
                        // text is shown.
                        String text = errorData.optString("err_msg");
                        if (TextUtils.isEmpty(text)) {
                            text = errorData.optString("msg");
                        }
                        if (listener != null) {
                            listener.showMessage(text);
                        }
                    }

                    @Override
                    protected void onFailure(String msg) {
                        // Overriding this replaces the default routing to onError(String), so
                        // network and HTTP failures show their text.
                        if (listener != null) {
                            listener.showMessage(msg);
                        }
                    }

                    @Override
                    protected void onFinish() {

                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancels, and results without a content URI.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        final Uri uri = data.getData();
        // The application context is taken now, while the activity is attached, so the worker
        // never touches the activity.
        final Context context = getActivity().getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        // The button shows upload progress until onImageUploaded resets it.
        picButton.setText("图片上传中");
        // Copying and uploading both block, so they run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                // The millisecond suffix gives each pick its own temporary file.
                File file = new File(context.getCacheDir(), "feedback_" + System.currentTimeMillis());
                try {
                    // Any exception from the copy or the upload leaves url null, which
                    // onImageUploaded treats as a failure.
                    copy(context, uri, file);
                    url = ServerApi.API.uploadImage(context, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The temporary file is removed whether or not the upload worked.
                file.delete();
                final String result = url;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onImageUploaded(result);
                    }
                });
            }
        }).start();
    }

    private void onImageUploaded(String url) {
        // If the fragment was detached during the upload, the result is dropped and picUrl stays
        // unchanged.
        if (getActivity() == null) {
            return;
        }
        if (url == null) {
            // Restores the original picture-button label.
            picButton.setText(resolveStringId("gz_fragment_feedback_pic"));
            if (listener != null) {
                listener.showMessage("图片上传失败");
            }
        } else {
            picUrl = url;
            picButton.setText("图片已添加");
        }
    }

    private static void copy(Context context, Uri uri, File file) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream may return null. That case is turned into an IOException so the caller
        // sees a failure.
        if (in == null) {
            throw new IOException("无法读取图片");
        }
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        try {
            // Copies the whole stream to the file, reading until the end of input.
            sink.writeAll(Okio.source(in));
        } finally {
            in.close();
            sink.close();
        }
    }
}
