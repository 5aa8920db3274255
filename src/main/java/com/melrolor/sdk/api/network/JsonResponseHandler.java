/*
 * Turns an OkHttp callback into typed main-thread callbacks. onResponse and onFailure run on
 * OkHttp's thread and reduce the outcome to either a parsed JSONObject or a failure text. deliver
 * posts that result to the main looper, where it is routed to exactly one of the outcome callbacks
 * and then to onFinish.
 */
package com.melrolor.sdk.api.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 解析JSON返回：res_code为0时onSuccess，否则onError；网络、HTTP错误或非JSON时onFailure；最后onFinish。
 * 所有回调都在主线程执行。
 */
public abstract class JsonResponseHandler<T> implements Callback {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract void onSuccess(T data);

    protected abstract void onError(JSONObject data);

    protected abstract void onFinish();

    /**
     * Only called for res_code 0. The default parseData casts the JSONObject unchecked, so a
     * subclass whose T is not JSONObject must override parseData.
     */
    protected T parse(JSONObject json) {
        return parseData(json);
    }

    @SuppressWarnings("unchecked")
    protected T parseData(JSONObject json) {
        return (T) json;
    }

    /**
     * By default a failure goes to onError(String), which does nothing, so failures stay silent
     * unless a subclass overrides one of these methods.
     */
    protected void onFailure(String message) {
        onError(message);
    }

    protected void onError(String message) {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        deliver(null, "网络异常，请检查网络后重试");
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (response.isSuccessful()) {
                // Reads the whole body as a string. Text that is not JSON throws and is reported
                // as a data error below.
                deliver(new JSONObject(response.body().string()), null);
            } else {
                deliver(null, "请求失败：" + response.code());
            }
        } catch (Exception e) {
            deliver(null, "数据异常，请重试");
        } finally {
            response.close();
        }
    }

    private void deliver(final JSONObject json, final String failure) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (json == null) {
                    onFailure(failure);
                } else if ("0".equals(json.optString("res_code"))) {
                    onSuccess(parse(json));
                } else {
                    onError(json);
                }
                // Runs after every outcome, success, error or failure alike.
                onFinish();
            }
        });
    }
}
