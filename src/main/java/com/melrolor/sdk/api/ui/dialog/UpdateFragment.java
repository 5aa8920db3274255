/*
 * Update prompt placed inside the logo title layout. onContentReady reads JSON from the fragment
 * arguments and closes through the host when it is missing or lacks a version or URL. Otherwise it
 * fills the title and text, marks a forced update on the cancel button's tag and registers a
 * receiver for download progress. The update button installs a valid file already downloaded for
 * that URL and version, or starts DownloadService. ProgressReceiver relabels the button and
 * advances the bar as broadcasts arrive, and onDestroy unregisters it.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolor.sdk.api.download.DownloadModel;
import com.melrolor.sdk.api.download.DownloadService;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.FileUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFragment extends LogoTitleFragment {
    private TextView titleView;
    private TextView contentView;
    private Button cancelButton;
    private Button updateButton;
    private ProgressBar progressBar;
    /**
     * version and downloadUrl stay null until onContentReady parses both, and clicks are ignored
     * until then.
     */
    private String version;
    private String downloadUrl;
    /**
     * Registered in onContentReady and unregistered in onDestroy; non-null only while registered.
     */
    private ProgressReceiver receiver;

    @Override
    protected View createContent() {
        View content = inflateLayout("gz_fragment_update");
        titleView = content.findViewById(resolveViewId("gz_update_tv_title"));
        contentView = content.findViewById(resolveViewId("gz_update_tv_content"));
        cancelButton = content.findViewById(resolveViewId("gz_update_btn_cancel"));
        updateButton = content.findViewById(resolveViewId("gz_update_btn_update"));
        progressBar = content.findViewById(resolveViewId("gz_update_pb"));
        cancelButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        return content;
    }

    @Override
    protected void onContentClick(int id) {
        if (downloadUrl == null || version == null) {
            return;
        }
        // The tag is set in onContentReady alongside version and downloadUrl, so the earlier null
        // check means it is present here. 1 means forced.
        int force = (Integer) cancelButton.getTag();
        if (id == resolveViewId("gz_update_btn_cancel")) {
            // In a forced update, cancel can't dismiss; it copies the download URL instead.
            if (force == 1) {
                CommonUtils.copyToClipboard(getActivity().getApplicationContext(), downloadUrl);
                if (listener != null) {
                    listener.showMessage("已复制游戏下载地址，可在游览器打开下载");
                }
            } else {
                if (listener != null) {
                    listener.onClose(UpdateFragment.this);
                }
            }
        } else if (id == resolveViewId("gz_update_btn_update")) {
            // URL plus version names the local file, so each version gets its own file.
            File file = FileUtil.getDownloadFile(getActivity().getApplicationContext(), downloadUrl + version);
            if (file == null) {
                if (listener != null) {
                    listener.showMessage("请复制下载地址在游览器中打开下载");
                }
            } else {
                // A file already present and valid is installed directly instead of downloaded
                // again.
                if (file.exists() && DeviceInfo.isApkValid(getActivity().getApplicationContext(), file)) {
                    DeviceInfo.installApk(getActivity().getApplicationContext(), file);
                } else {
                    // The download is described to the service with status 1 and service type 0;
                    // progress then comes back through ProgressReceiver.
                    DownloadModel download = new DownloadModel();
                    download.setStatus(1);
                    download.setUrl(downloadUrl);
                    download.setVersion(version);
                    download.setPath(file.getPath());
                    Intent intent = new Intent(getActivity(), DownloadService.class);
                    intent.putExtra("SERVICE_TYPE", 0);
                    intent.putExtra("DOWNLOAD_MODEL", download);
                    getActivity().startService(intent);
                }
            }
        }
    }

    @Override
    protected void onContentReady() {
        // Expects the arguments bundle to carry the update JSON under KEY_UPDATE_DATA; an empty or
        // absent value closes the dialog.
        String data = getArguments().getString("KEY_UPDATE_DATA");
        if (TextUtils.isEmpty(data)) {
            if (listener != null) {
                listener.onClose(UpdateFragment.this);
            }
        } else {
            try {
                JSONObject json = new JSONObject(data);
                int force = json.getInt("force_update");
                version = json.getString("version");
                downloadUrl = json.getString("download_url");
                if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(version)) {
                    if (listener != null) {
                        listener.onClose(UpdateFragment.this);
                    }
                    return;
                }
                // The tag carries force to onContentClick. When force is 1, the cancel label is
                // swapped for the copy-URL string.
                cancelButton.setTag(force);
                if (force == 1) {
                    cancelButton.setText(resolveStringId("gz_fragment_update_fzxzdz"));
                }
                titleView.setText("发现新版本 v" + version);
                contentView.setText(json.getString("update_content"));
                // If a valid file for this version already exists, the update button shows the
                // install label from the start.
                File file = FileUtil.getDownloadFile(getActivity().getApplicationContext(), downloadUrl + version);
                if (file != null && file.exists() &&
                        DeviceInfo.isApkValid(getActivity().getApplicationContext(), file)) {
                    updateButton.setText(resolveStringId("gz_fragment_update_ljaz"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onClose(UpdateFragment.this);
                }
            }
            // The early return above skips registration, leaving receiver null so onDestroy skips
            // unregistering.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
            receiver = new ProgressReceiver();
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Inner, non-static class so it can write the fragment's button and bar. It checks them for
     * null before use.
     */
    private class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || updateButton == null || progressBar == null) {
                return;
            }
            // Type 0 carries no download state
            int type = intent.getIntExtra("KEY_DOWNLOAD_TYPE", 0);
            if (type == 0) {
                return;
            }
            // Read before branching; only types 3 and 5 move the bar.
            int progress = intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0);
            // 1 shows waiting, 2 connecting, 4 continue and 6 retry. For type 3 with progress 42,
            // the bar is set to 42 and the label reads "已下载:42%". Type 5 fills the bar to 100 and
            // shows the install label. Any other type changes nothing.
            if (type == 1) {
                updateButton.setText("等待中");
            } else if (type == 2) {
                updateButton.setText("连接中");
            } else if (type == 3) {
                progressBar.setProgress(progress);
                updateButton.setText("已下载:" + progress + "%");
            } else if (type == 4) {
                updateButton.setText("继续");
            } else if (type == 5) {
                progressBar.setProgress(100);
                updateButton.setText(resolveStringId("gz_fragment_update_ljaz"));
            } else if (type == 6) {
                updateButton.setText("重试");
            }
        }
    }
}
