/*
 * Runs downloads as a started service. onStartCommand takes a DownloadModel from the intent,
 * records its path in running, and starts a worker thread that streams the URL into the file with
 * OkHttp. Progress and outcome go out through sendState as broadcasts limited to this package. The
 * worker posts its result to the main thread, which clears the path, installs the file on success,
 * and stops the service once running is empty.
 */
package com.melrolor.sdk.api.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an update file off the main thread and reports its state by the broadcast
 * com.melrolor.sdk.api.ui.fragment.DownloadReceiver (KEY_DOWNLOAD_TYPE: 1 waiting, 2 connecting,
 * 3 progress with KEY_DOWNLOAD_PROGRESS, 5 done, 6 failed). A finished file goes to the installer.
 */
public class DownloadService extends Service {

    /**
     * One client is shared by every download thread.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Worker results are posted through this handler, so the running set is read and changed only
     * on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // Paths being downloaded; touched on the main thread only.
    private Set<String> running = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only SERVICE_TYPE 0 starts a download. A missing extra reads as -1 and is ignored.
        if (intent != null && intent.getIntExtra("SERVICE_TYPE", -1) == 0) {
            DownloadModel model = (DownloadModel) intent.getSerializableExtra("DOWNLOAD_MODEL");
            // A model without a url or path is dropped, and so is a second request for a path that
            // is already downloading.
            if (model != null && model.getUrl() != null && model.getPath() != null
                    && !running.contains(model.getPath())) {
                running.add(model.getPath());
                sendState(1, 0);
                startDownload(model);
            }
        }
        // Stops at once when this call started nothing and no download is in flight, for example
        // after a null intent or a rejected model.
        if (running.isEmpty()) {
            stopSelf();
        }
        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    private void startDownload(final DownloadModel model) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(model.getPath());
                // Blocks this worker thread until the transfer ends or fails.
                final boolean done = download(model.getUrl(), file);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The path must be removed before the isEmpty check below, or the service
                        // would never stop.
                        running.remove(model.getPath());
                        if (done) {
                            sendState(5, 100);
                            DeviceInfo.installApk(DownloadService.this, file);
                        } else {
                            sendState(6, 0);
                        }
                        // The service stops only when the last download finishes, so parallel
                        // downloads to different paths keep it alive.
                        if (running.isEmpty()) {
                            stopSelf();
                        }
                    }
                });
            }
        }).start();
    }

    private boolean download(String url, File file) {
        // State 2 (connecting) is sent from the worker thread. sendBroadcast may be called from
        // any thread.
        sendState(2, 0);
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body returns false before the file is opened.
                if (!response.isSuccessful() || body == null) {
                    Logger.warn("下载失败 " + response.code() + " " + url);
                    return false;
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // contentLength is -1 when the length is unknown. In that case no progress
                // broadcasts are sent, only the final state.
                long total = body.contentLength();
                long read = 0;
                int lastPercent = -1;
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        read += len;
                        if (total > 0) {
                            // The product is computed in long before the cast. Example: 4096 bytes
                            // read of 8192 gives 409600 / 8192 = 50.
                            int percent = (int) (read * 100 / total);
                            // Broadcasts only when the whole percent changes. Because lastPercent
                            // starts at -1, that is at most 101 events, 0 through 100.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                sendState(3, percent);
                            }
                        }
                    }
                } finally {
                    out.close();
                }
                return true;
            } finally {
                // Closes the response on every path, including the early failure return and write
                // errors.
                response.close();
            }
        } catch (Exception e) {
            // Any exception, including one during writing, lands here and removes the partly
            // written file.
            Logger.warn("下载失败 " + e);
            file.delete();
            return false;
        }
    }

    private void sendState(int type, int progress) {
        Intent intent = new Intent("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
        // Restricting the broadcast to this package keeps it inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra("KEY_DOWNLOAD_TYPE", type);
        // Progress is always included, with 0 for every state other than 3.
        intent.putExtra("KEY_DOWNLOAD_PROGRESS", progress);
        sendBroadcast(intent);
    }
}
