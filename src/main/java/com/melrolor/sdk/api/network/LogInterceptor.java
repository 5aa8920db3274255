/*
 * Logs each call through Logger when the level is BODY: the request's method, URL and body, then
 * the response code, URL and up to 1 MiB of the response body. With any other level the call
 * passes through untouched.
 */
package com.melrolor.sdk.api.network;

import com.melrolor.sdk.api.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * 在BODY级别下记录请求和返回的内容
 */
public class LogInterceptor implements Interceptor {

    public enum LogLevel {
        BODY
    }

    /**
     * Null until setLevel is called, so nothing is logged by default.
     */
    private LogLevel level;

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level != LogLevel.BODY) {
            return chain.proceed(request);
        }
        Buffer buffer = new Buffer();
        if (request.body() != null) {
            // The body is copied into a buffer, so the request itself is still sent unchanged.
            request.body().writeTo(buffer);
        }
        Logger.log("--> " + request.method() + " " + request.url() + " " + buffer.readUtf8());
        Response response = chain.proceed(request);
        // peekBody copies at most 1 MiB without consuming the body, so the caller can still read
        // the full response.
        Logger.log("<-- " + response.code() + " " + request.url() + " " + response.peekBody(1024 * 1024).string());
        return response;
    }
}
