/*
 * Builds and sends the SDK's JSON requests to a fixed set of backend hosts through one
 * OkHttpClient held by the single enum constant API. Most methods start from getBaseParams, which
 * parses device parameters cached on first use and adds the stored game_id, channel_id, gzyx_sign
 * and a fresh timestamp. Each method then adds its own fields, signs with MD5 either by a fixed
 * concatenation or through buildSign, often drops gzyx_sign from the body, resolves the path with
 * resolveUrl and enqueues the call with a handler. Later requests read the game_id, channel_id and
 * gzyx_sign that initGame's response stores through AccountManager. Login info and cached user
 * info, also kept by AccountManager, decide whether the user-specific requests are sent at all.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.text.TextUtils;

import com.melrolor.sdk.api.ActionCallback;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.api.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with one constant gives a process-wide singleton whose constructor runs once, on first
 * access to API, so every caller shares the same client and debug flag.
 */
public enum ServerApi {
    API;

    /**
     * One client serves every call here, so all requests share its connection pool, dispatcher and
     * timeouts.
     */
    private final OkHttpClient client;
    private static final MediaType jsonMediaType =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * Static and assigned only while null, so the device parameter string is read from
     * AccountManager once per process; nothing here resets it, so a later change in the stored
     * device parameters is not seen.
     */
    private static String baseParams;// 基本参数，首次获取时缓存

    /**
     * Takes effect on the next resolveUrl call; requests already built keep the URL they were
     * given.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * When true, resolveUrl points requests at the test hosts over plain http.
     */
    private boolean debug = false;

    /**
     * Content type given to the file part in uploadImage.
     */
    private final MediaType textMediaType =
            MediaType.parse("text/plain; charset=utf-8");

    /**
     * Runs once, when the enum constant is created.
     */
    ServerApi() {
        final LogInterceptor loggingInterceptor = new LogInterceptor();
        loggingInterceptor.setLevel(LogInterceptor.LogLevel.BODY);

        // 构建client
        OkHttpClient.Builder builder = createClientBuilder();
        // 30000 ms, i.e. 30 seconds, for read, write and connect alike.
        builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
        // Logger.enabled is read only here, so turning logging on after the client is built does
        // not add the interceptor.
        if (Logger.enabled) {
            builder.addInterceptor(loggingInterceptor);
        }
        client = builder.build();
    }

    private OkHttpClient.Builder createClientBuilder() {
        // 使用系统默认的证书校验和主机名校验
        return new OkHttpClient.Builder();
    }

    public String resolveUrl(String oldUrl) {
        String newUrl;
        if (debug) {
            if (oldUrl.startsWith("/app"))
                newUrl = "https://app.api-host.example" + oldUrl.substring("/app".length());
            else if (oldUrl.startsWith("/login"))
                newUrl = "https://login.api-host.example" + oldUrl.substring("/login".length());
            else if (oldUrl.startsWith("/pay"))
                newUrl = "https://pay.api-host.example" + oldUrl.substring("/pay".length());
            else if (oldUrl.startsWith("/h5api"))
                newUrl = "https://h5api.api-host.example" + oldUrl.substring("/h5api".length());
            else if (oldUrl.startsWith("/ad"))
                newUrl = "https://ad.api-host.example" + oldUrl.substring("/ad".length());
            else
                newUrl = oldUrl;

            // 测试域名替换
            newUrl = newUrl.replaceFirst("https","http").replace("api-host.example", "test.api-host.example");
        } else {
            // Release mapping; the branches match the debug ones, without the rewrite.
            if (oldUrl.startsWith("/app"))
                newUrl = "https://app.api-host.example" + oldUrl.substring("/app".length());
            else if (oldUrl.startsWith("/login"))
                newUrl = "https://login.api-host.example" + oldUrl.substring("/login".length());
            else if (oldUrl.startsWith("/pay"))
                newUrl = "https://pay.api-host.example" + oldUrl.substring("/pay".length());
            else if (oldUrl.startsWith("/h5api"))
                newUrl = "https://h5api.api-host.example" + oldUrl.substring("/h5api".length());
            else if (oldUrl.startsWith("/ad"))
                newUrl = "https://ad.api-host.example" + oldUrl.substring("/ad".length());
            else
                newUrl = oldUrl;
        }


        return newUrl;
    }

    /**
     * @return 返回所有请求必须的基本参数
     */
    public JSONObject getBaseParams(Context context) {

        // The first call pays for AccountManager.getDeviceParams; every later call, from any
        // method, reuses the same string.
        if (baseParams == null)
            baseParams = AccountManager.getInstance().getDeviceParams(context);

        JSONObject obj;
        try {
            // A new object is parsed from the cached string on every call, so callers can add and
            // remove keys without affecting each other or the cache.
            obj = new JSONObject(baseParams);
            // Read fresh on every call, so ids that initGame's response stores show up in every
            // request built after it.
            obj.put("game_id", AccountManager.getInstance().getString(context, "game_id"));
            obj.put("channel_id", AccountManager.getInstance().getString(context, "channel_id"));
            obj.put("gzyx_sign", AccountManager.getInstance().getString(context, "gzyx_sign"));
            // 时间戳
            obj.put("timestamp", CommonUtils.getTimestamp());
        } catch (JSONException e) {
            // A null return means the base parameters could not be built; most methods that check
            // for it then send nothing and leave their handler uncalled, while fetchUserInfo
            // reports a failure instead.
            obj = null;
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Reports the install once: the stored "userInstall" flag is set to "0" before anything is
     * sent, so later calls return early even if this request fails or is never sent because the
     * base parameters are null.
     */
    public void postUserInstall(Context c, JsonResponseHandler jsonHandler) {
        if ("0".equals(AccountManager.getInstance().getString(c, "userInstall"))) {
            Logger.log("/app/InstallData/userInstall请求已调用过-----");
            return;
        }

        AccountManager.getInstance().putString(c, "userInstall", "0");

        JSONObject obj = getBaseParams(c);


        if (obj != null) {
            try {
                String ip = DensityUtil.getIpAddress();
                // The signature is the MD5 of game_id, channel_id, device_id and gzyx_sign joined
                // with no separator; device_id has to be among the cached device parameters, since
                // a missing key throws and the request then goes out with neither ip nor sign.
                String sign = CommonUtils.md5(
                        obj.getString("game_id") +
                                obj.getString("channel_id") +
                                obj.getString("device_id") +
                                obj.getString("gzyx_sign")
                );
                obj.put("ip", ip);
                obj.put("sign", sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Removed only after signing, so the signature covers gzyx_sign while the body does
            // not carry it.
            obj.remove("gzyx_sign");

            Logger.log("/app/InstallData/userInstall请求==" + obj.toString());

            RequestBody body = RequestBody.create(jsonMediaType, obj.toString());
            Request request = new Request.Builder()
                    .url(resolveUrl("/app/InstallData/userInstall"))
                    .post(body)
                    .build();

            // enqueue returns at once; the handler is called later on an OkHttp worker thread.
            client.newCall(request).enqueue(jsonHandler);
        }
    }


    /**
     * Sends the base parameters as they are, gzyx_sign included, and does nothing when they cannot
     * be built.
     */
    public void postInitData(Context c, JsonResponseHandler jsonHandler) {
        JSONObject obj = getBaseParams(c);

        if (obj != null) {
            Logger.log("/app/AppInit/initData请求==" + obj.toString());

            RequestBody body = RequestBody.create(jsonMediaType, obj.toString());
            Request request = new Request.Builder()
                    .url(resolveUrl("/app/AppInit/initData"))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(jsonHandler);
        }
    }


    /**
     * Sends the init request only while the stored "getGameInitData" flag is empty; once it is
     * set, a later call reports success at once without contacting the server.
     */
    public void initGame(final Context c, final ActionCallback callback) {
        // With no network the caller gets onFailure with code -1 and nothing is stored.
        if (DensityUtil.isNetworkAvailable(c)) {

            if (!TextUtils.isEmpty(AccountManager.getInstance().getString(c, "getGameInitData"))) {
                callback.onSuccess(0, null);
                Logger.log("调用过初始化接口/app/AppInit/initData");
                return;
            }
            // Set before the request, so a second call made while the first is still in flight
            // also returns early.
            AccountManager.getInstance().putString(c, "getGameInitData", "getGameInitData");

            postInitData(c, new JsonResponseHandler() {
                @Override
                protected void onSuccess(Object data) {
                    handleSuccess((JSONObject) data);
                }

                @Override
                protected Object parseData(JSONObject data) {
                    return toResult(data);
                }

                protected JSONObject toResult(JSONObject data) {
                    return data;
                }

                protected void handleSuccess(JSONObject data) {
                    try {
                        // game, channel and signkey are stored only together and only when all
                        // three are non-empty, so a partial response leaves the previous ids in
                        // place; a missing channel or signkey key throws and stores nothing.
                        if (!data.isNull("game")) {
                            String game_id = data.getString("game");
                            String channel_id = data.getString("channel");
                            String sign_key = data.getString("signkey");
                            if (!TextUtils.isEmpty(game_id) && !TextUtils.isEmpty(channel_id) && !TextUtils.isEmpty(sign_key)) {
                                AccountManager.getInstance().putString(c, "game_id", game_id);
                                AccountManager.getInstance().putString(c, "channel_id", channel_id);
                                AccountManager.getInstance().putString(c, "gzyx_sign", sign_key);
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onError(JSONObject data) {

                }

                @Override
                protected void onFailure(String message) {
                    // Clearing the flag lets the next initGame call send the request again;
                    // onError leaves it set, so later calls return early.
                    AccountManager.getInstance().putString(c, "getGameInitData", "");
                }

                @Override
                protected void onFinish() {
                    // The caller is told success from onFinish rather than onSuccess, so the
                    // result does not depend on the server's answer; the install report is chained
                    // here so it reads the game_id, channel_id and gzyx_sign just stored.
                    callback.onSuccess(0, null);

                    // 安装数据接口
                    postUserInstall(c, new JsonResponseHandler() {
                        @Override
                        protected void onSuccess(Object data) {
                            handleSuccess((JSONObject) data);
                        }

                        @Override
                        protected Object parseData(JSONObject data) {
                            return toResult(data);
                        }

                        protected JSONObject toResult(JSONObject data) {
                            return data;
                        }

                        protected void handleSuccess(JSONObject data) {
                            try {
                                // A non-empty channel_id in the install response replaces the
                                // stored one and so changes channel_id in every base parameter set
                                // built afterwards.
                                if (!data.isNull("channel_id")) {
                                    String channel_id = data.getString("channel_id");
                                    if (!CommonUtils.isEmpty(channel_id)) {
                                        AccountManager.getInstance().putString(c, "channel_id", channel_id);
                                        Logger.log("安装更改了渠道" + channel_id);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void onError(JSONObject data) {

                        }

                        @Override
                        protected void onFailure(String message) {

                        }

                        @Override
                        protected void onFinish() {

                        }
                    });
                }
            });
        } else {
            Logger.log("没有网络------");
            callback.onFailure(-1, "网络异常，请检查网络后重试");
        }
    }

    /**
     * 拉取动态的初始化数据
     *
     * @param forceNext 有缓存时是否仍要请求接口
     */
    public void fetchDynamicInitData(final Context context, final boolean forceNext, final ActionCallback nextCallback) {
        // 加载缓存的数据
        final JSONObject cached = AccountManager.getInstance().getDynamicInitData(context);

        // A cached copy is delivered right away with code 0; with forceNext false that is the
        // whole result, otherwise the request still runs to refresh the cache.
        if (cached != null) {
            nextCallback.onSuccess(0, cached.toString());
            if (!forceNext) {
                return;
            }
        }

        // Built by hand rather than from getBaseParams, so it carries no device parameters, no
        // gzyx_sign and no sign.
        JSONObject params = new JSONObject();
        try {
            params.put("game_id", AccountManager.getInstance().getString(context, "game_id"));
            params.put("channel_id", AccountManager.getInstance().getString(context, "channel_id"));
            params.put("timestamp", CommonUtils.getTimestamp());
            params.put("os_version", DensityUtil.getOsVersion());
            params.put("device_model", DensityUtil.getDeviceModel());
            params.put("device_type", "android");
            params.put("app_bundle_identifier", context.getPackageName());
            params.put("sdk_version", "2.04");
            params.put("sdk_type", "android_sy");
            params.put("app_version", DensityUtil.getAppVersion(context));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log("/app/AppInit/dynamicInitData请求==" + params.toString());
        RequestBody body = RequestBody.create(jsonMediaType, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/app/AppInit/dynamicInitData"))
                .post(body)
                .build();

        client.newCall(request).enqueue(new JsonResponseHandler() {
            @Override
            protected void onSuccess(Object data) {
                handleSuccess((JSONObject) data);
            }

            @Override
            protected Object parseData(JSONObject data) {
                return toResult(data);
            }

            protected JSONObject toResult(JSONObject data) {
                return data;
            }

            protected void handleSuccess(JSONObject data) {
                try {
                    // getJSONObject throws when "data" is missing or not an object, which lands in
                    // the catch below.
                    JSONObject jsonObject = data.getJSONObject("data");
                    if (jsonObject != null && !jsonObject.isNull("app_setting")
                            && jsonObject.getJSONObject("app_setting") != null) {
                        // The data object is cached only when it holds a non-null app_setting
                        // object.
                        AccountManager.getInstance().saveDynamicInitData(context, jsonObject.toString());

                        // Fresh data reaches the caller, with code -1, only when no cached copy
                        // was delivered earlier; otherwise it only updates the cache for the next
                        // call.
                        if (cached == null) {
                            nextCallback.onSuccess(-1, jsonObject.toString());
                            return;
                        }
                    }
                    // Only a non-null k_gzyx_game_is_debug key matters, not its value; this check
                    // is reached only when the early return above was not taken.
                    if (jsonObject != null && !jsonObject.isNull("all_setting")
                            && !jsonObject.getJSONObject("all_setting").isNull("k_gzyx_game_is_debug")) {
                        AccountManager.getInstance().setLogEnabled(context, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached whenever the early return is not taken: app_setting is missing, a JSON
                // error occurred, or a refresh succeeded after a cached copy was already
                // delivered. As with request errors, a caller that had the cached copy is not told.
                if (cached == null)
                    nextCallback.onFailure(-1, "数据异常");
            }

            @Override
            protected void onError(JSONObject data) {
                // Errors are forwarded only when the caller has not already received cached data;
                // "msg" is read from the error body, with a fixed message when it is absent.
                if (cached == null)
                    try {
                        nextCallback.onFailure(-1, data.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        nextCallback.onFailure(-1, "请求异常，请重试");
                    }
            }

            @Override
            protected void onFailure(String message) {
                if (cached == null)
                    nextCallback.onFailure(-1, message);
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    /**
     * Answers from the cached user info unless forceNext is set, AccountManager reports a refresh
     * is due or nothing is cached; a fetch stores the server's data object before passing it on,
     * so the next call can answer from the cache.
     */
    public void loadUserInfo(final Context c, final boolean forceNext, final ActionCallback callback) {

        JSONObject userInfo = AccountManager.getInstance().getUserInfo(c);

        if (forceNext || AccountManager.getInstance().needRefreshUserInfo(c) || userInfo == null) {// 为空或者强制更新
            fetchUserInfo(c, new JsonResponseHandler() {
                @Override
                protected void onSuccess(Object data) {
                    handleSuccess((JSONObject) data);
                }

                @Override
                protected Object parseData(JSONObject data) {
                    return toResult(data);
                }

                protected JSONObject toResult(JSONObject data) {
                    return data;
                }

                protected void handleSuccess(JSONObject data) {
                    try {
                        JSONObject result = data.getJSONObject("data");
                        if (result != null) {
                            AccountManager.getInstance().saveUserInfo(c, result.toString());
                            callback.onSuccess(0, result.toString());
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onFailure(-1, "data异常");
                }

                @Override
                protected void onError(JSONObject data) {
                    // The whole error body, as a JSON string, becomes the failure message.
                    callback.onFailure(-1, data.toString());
                }

                @Override
                protected void onFailure(String message) {
                    callback.onFailure(-1, message);
                }

                @Override
                protected void onFinish() {
                }
            });
        } else {
            callback.onSuccess(0, userInfo.toString());
        }
    }

    /**
     * Without base parameters or login info, the handler's onFailure and onFinish are called
     * directly on the calling thread and no request is made; otherwise the handler runs later on
     * an OkHttp thread.
     */
    public void fetchUserInfo(final Context c, final JsonResponseHandler jsonHandler) {
        JSONObject obj = getBaseParams(c);
        if (obj == null) {
            jsonHandler.onFailure("未初始化");
            jsonHandler.onFinish();
            return;
        }

        // 登录附加参数：用户名和签名
        try {
            JSONObject loginObj = AccountManager.getInstance().getLoginInfo(c.getApplicationContext());
            if (loginObj == null) {
                jsonHandler.onFailure("请登录");
                jsonHandler.onFinish();
                return;
            }
            // user_name carries the login unionid; the signature is the MD5 of unionid, game_id,
            // timestamp and gzyx_sign concatenated, using the same timestamp that is sent.
            obj.put("user_name", loginObj.getString("unionid"));
            String sign = CommonUtils.md5(loginObj.getString("unionid") +
                    obj.getString("game_id") +
                    obj.getString("timestamp") +
                    obj.getString("gzyx_sign"));
            obj.put("sign", sign);

            obj.remove("gzyx_sign");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log("/login/account/getUserInfo请求==" + obj.toString());

        RequestBody body = RequestBody.create(jsonMediaType, obj.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/login/account/getUserInfo"))
                .post(body)
                .build();

        client.newCall(request).enqueue(jsonHandler);
    }

    /**
     * Sends the base parameters without gzyx_sign and unsigned; when they cannot be built nothing
     * is sent and the handler is not called.
     */
    public void postFaqService(Context c, JsonResponseHandler callback) {

        JSONObject obj = getBaseParams(c);

        if (obj != null) {
            obj.remove("gzyx_sign");

            Logger.log("/app/fqa/service请求==" + obj.toString());
            RequestBody body = RequestBody.create(jsonMediaType, obj.toString());
            Request request = new Request.Builder()
                    .url(resolveUrl("/app/fqa/service"))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(callback);
        }
    }

    /**
     * @param convertType 1: 注册
     * @param identify_id convertType不为1时上报的identify
     */
    public void postConvertLog(Context curContext, String source, int convertType, String identify_id) {

        // Requires a logged-in user and returns before sending without login info. For convertType
        // 1 the identify field is the login info's reg_id and identify_id is ignored; any other
        // type sends identify_id as given. notify_status is always 2, and the response is
        // discarded.
        JSONObject obj = getBaseParams(curContext);

        if (obj != null) {

            try {
                JSONObject userObj = AccountManager.getInstance().getLoginInfo(curContext);
                if (userObj == null) {
                    return;
                }
                obj.put("user_id", userObj.getString("user_id"));
                if (convertType == 1) {
                    obj.put("identify", userObj.getString("reg_id"));
                } else {
                    obj.put("identify", identify_id);
                }
                obj.put("convert_type", convertType);
                obj.put("source", source);
                obj.put("notify_status", 2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            obj.remove("gzyx_sign");

            Logger.log("/ad/promotion/convert_log请求==" + obj.toString());

            RequestBody body = RequestBody.create(jsonMediaType, obj.toString());

            Request request = new Request.Builder()
                    .url(resolveUrl("/ad/promotion/convert_log"))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new JsonResponseHandler() {
                @Override
                protected void onSuccess(Object data) {
                    handleSuccess((JSONObject) data);
                }

                @Override
                protected Object parseData(JSONObject data) {
                    return toResult(data);
                }

                protected JSONObject toResult(JSONObject data) {
                    return data;
                }

                protected void handleSuccess(JSONObject data) {

                }

                @Override
                protected void onError(JSONObject data) {

                }

                @Override
                protected void onFailure(String message) {

                }

                @Override
                protected void onFinish() {

                }
            });

        }
    }

    public String getFaqDetailUrl(String id) {
        return resolveUrl("/app/fqa/detail/id/") + id;
    }

    /**
     * Needs a user_key from user info, so it goes through loadUserInfo without forcing a refresh;
     * the request is built inside the callback, which runs on the calling thread when cached info
     * is used and on an OkHttp thread after a network fetch.
     */
    public void postFeedback(final Context c, final String contact, final String msg, final String pics, final JsonResponseHandler callback) {

        loadUserInfo(c, false, new ActionCallback() {
            @Override
            public void onSuccess(int code, String data) {
                JSONObject obj = getBaseParams(c);

                try {
                    JSONObject userObj = new JSONObject(data);
                    obj.put("user_key", userObj.getString("user_key"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Clearing the cached user info makes the next attempt fetch it again instead
                    // of reusing an object that has no user_key.
                    AccountManager.getInstance().clearUserInfo(c);
                    callback.onFailure("user_key异常，请重新登录或联系客服");
                    callback.onFinish();
                    return;
                }


                try {
                    obj.put("contact", contact);
                    obj.put("msg", msg);
                    obj.put("pic", pics);
                    // gzyx_sign goes before buildSign, which appends the secret itself; sign is
                    // put last so it covers every other field, including contact, msg and pic.
                    obj.remove("gzyx_sign");
                    obj.put("sign", buildSign(c, obj));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.log("/login/account/addFeedback请求==" + obj.toString());

                RequestBody body = RequestBody.create(jsonMediaType, obj.toString());
                Request request = new Request.Builder()
                        .url(resolveUrl("/login/account/addFeedback"))
                        .post(body)
                        .build();

                client.newCall(request).enqueue(callback);
            }

            @Override
            public void onFailure(int code, String data) {
                // Any user info failure also clears the cache, and the handler gets onFailure and
                // onFinish directly because no request is sent.
                AccountManager.getInstance().clearUserInfo(c);
                callback.onFailure("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }


    /**
     * Sent only for a logged-in user; otherwise nothing is sent and the handler is not called.
     * server_id is added when the cached user info has one, before signing, so the signature
     * covers it.
     */
    public void getPopMessages(Context c, JsonResponseHandler handler) {
        JSONObject obj = getBaseParams(c);

        if (obj != null) {

            try {
                obj.remove("gzyx_sign");
                JSONObject userInfo = AccountManager.getInstance().getLoginInfo(c);
                if (userInfo != null) {
                    JSONObject serverInfo = AccountManager.getInstance().getUserInfo(c);
                    if (serverInfo != null && !serverInfo.isNull("server_id"))
                        obj.put("server_id", serverInfo.getString("server_id"));
                    obj.put("user_id", userInfo.getString("user_id"));
                    obj.put("sign", buildSign(c, obj));

                    Logger.log("/login/message/getPopMsg请求==" + obj.toString());

                    RequestBody body = RequestBody.create(jsonMediaType, obj.toString());
                    Request request = new Request.Builder()
                            .url(resolveUrl("/login/message/getPopMsg"))
                            .post(body)
                            .build();

                    client.newCall(request).enqueue(handler);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as getPopMessages with msg_id added; every field is in place before buildSign, so
     * the signature covers the message id.
     */
    public void markPopMessageRead(Context c, String id, JsonResponseHandler handler) {
        JSONObject obj = getBaseParams(c);

        if (obj != null) {

            try {
                obj.remove("gzyx_sign");
                JSONObject userInfo = AccountManager.getInstance().getLoginInfo(c);
                if (userInfo != null) {

                    JSONObject serverInfo = AccountManager.getInstance().getUserInfo(c);
                    if (serverInfo != null && !serverInfo.isNull("server_id"))
                        obj.put("server_id", serverInfo.getString("server_id"));
                    obj.put("user_id", userInfo.getString("user_id"));
                    obj.put("msg_id", id);
                    obj.put("sign", buildSign(c, obj));


                    Logger.log("/login/message/readPopMsg请求==" + obj.toString());

                    RequestBody body = RequestBody.create(jsonMediaType, obj.toString());
                    Request request = new Request.Builder()
                            .url(resolveUrl("/login/message/readPopMsg"))
                            .post(body)
                            .build();

                    client.newCall(request).enqueue(handler);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 登录验证
     *
     * @param userObj 登录信息，需包含openid和source；基本参数会合并进此对象
     */
    public void postLogin(Context curContext, JSONObject userObj, JsonResponseHandler handler) {
        // mergeJson copies the base parameters into userObj, so the caller's object is modified,
        // keys it shares with the base parameters are overwritten with string values, and that
        // object becomes the body.
        JSONObject obj =  getBaseParams(curContext);

        obj = mergeJson(obj, userObj);

        try {
            // The signature is the MD5 of openid, game_id, channel_id, source and gzyx_sign
            // concatenated in that order; a missing openid or source throws and the login is sent
            // with no sign field.
            obj.put("sign", CommonUtils.md5(
                    userObj.getString("openid") +
                            obj.getString("game_id") +
                            obj.getString("channel_id") +
                            userObj.getString("source") +
                            obj.getString("gzyx_sign")
            ));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log("/login/AuthLogin/login请求==" + obj.toString());

        // 登录验证
        RequestBody body = RequestBody.create(jsonMediaType, obj.toString());
        Request requestLogin = new Request.Builder()
                .url(resolveUrl("/login/AuthLogin/login"))
                .post(body)
                .build();

        client.newCall(requestLogin).enqueue(handler);
    }

    /**
     * timestamp and gzyx_sign are dropped, then the caller's record fields are copied over the
     * base parameters, so a field named like a base parameter takes the caller's value; the
     * caller's object is left as it was and nothing is signed.
     */
    public void postGameRecord(Context curContext, JSONObject recordObj, JsonResponseHandler<JSONObject> handler) {
        JSONObject obj = getBaseParams(curContext);

        if (obj != null) {
            obj.remove("timestamp");
            obj.remove("gzyx_sign");

            JSONObject merged = mergeJson(recordObj, obj);

            Logger.log("/app/GameClientData/record请求==" + merged.toString());

            // 上报游戏数据
            RequestBody body = RequestBody.create(jsonMediaType, merged.toString());
            Request request = new Request.Builder()
                    .url(resolveUrl("/app/GameClientData/record"))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(handler);
        }
    }

    /**
     * Same merge as postGameRecord: base parameters without timestamp and gzyx_sign, overlaid with
     * the role fields.
     */
    public void postCreateRole(Context curContext, JSONObject roleObj, JsonResponseHandler<JSONObject> handler) {
        JSONObject obj = getBaseParams(curContext);

        if (obj != null) {
            obj.remove("timestamp");
            obj.remove("gzyx_sign");

            JSONObject merged = mergeJson(roleObj, obj);

            Logger.log("/h5api/Player/iosSdkCreateRole请求==" + merged.toString());

            // 创建角色
            RequestBody body = RequestBody.create(jsonMediaType, merged.toString());
            Request request = new Request.Builder()
                    .url(resolveUrl("/h5api/Player/iosSdkCreateRole"))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(handler);
        }
    }

    /**
     * Same merge again, with the order fields overriding base parameters of the same name.
     */
    public void postPayOrder(Context curContext, JSONObject orderObj, JsonResponseHandler<JSONObject> handler) {
        JSONObject obj = getBaseParams(curContext);

        if (obj != null) {

            obj.remove("timestamp");
            obj.remove("gzyx_sign");

            JSONObject merged = mergeJson(orderObj, obj);

            Logger.log("/pay/Unifiedorder/sdk_jsonp_order请求==" + merged.toString());

            // 创建订单
            RequestBody body = RequestBody.create(jsonMediaType, merged.toString());
            Request request = new Request.Builder()
                    .url(resolveUrl("/pay/Unifiedorder/sdk_jsonp_order"))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(handler);
        }
    }

    /**
     * The TreeMap orders keys by natural String order, which gives buildSign its stable field
     * order; values come from getString, and a key whose value getString rejects is logged and
     * left out.
     */
    public Map<String, String> toMap(JSONObject jsonObj) {
        Map<String, String> map = new TreeMap<String, String>();
        Iterator<String> it = jsonObj.keys();
        while (it.hasNext()) {

            try {
                String key = it.next();
                map.put(key, jsonObj.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Appends key=value& for each entry in the map's iteration order, then drops the last
     * character: url "u" with {a=1, b=2} gives "u?a=1&b=2", and an empty map returns just "u".
     * Keys and values are not URL-encoded.
     */
    public String appendQuery(String url, Map<String, String> doc) {
        StringBuffer sb = new StringBuffer();
        sb.append(url).append("?");
        for (String key : doc.keySet()) {
            sb.append(key).append("=").append(doc.get(key)).append("&");
        }


        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Same as the map version but in the JSONObject's key order; a value getString rejects is left
     * out.
     */
    public String appendQuery(String url, JSONObject jsonDoc) {
        StringBuffer sb = new StringBuffer();
        sb.append(url).append("?");
        Iterator<String> it = jsonDoc.keys();
        while (it.hasNext()) {
            String key = it.next();

            try {
                sb.append(key).append("=").append(jsonDoc.getString(key)).append("&");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return sb.substring(0, sb.length() - 1);
    }


    /**
     * Copies every key of src into dest as a string, overwriting keys dest already has, and
     * returns dest itself rather than a copy, so whoever holds dest sees the change.
     */
    public JSONObject mergeJson(JSONObject src, JSONObject dest) {

        Iterator<String> it = src.keys();
        while (it.hasNext()) {

            try {
                String key = it.next();
                dest.put(key, src.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dest;
    }

    /**
     * Joins sorted key=value& pairs, then "secret=" and the stored gzyx_sign, and hashes the
     * result with MD5. For {user_id:"7", msg_id:"3", contact:""} the hashed text is
     * "msg_id=3&user_id=7&secret=" followed by the stored value. Any exception yields null.
     */
    public String buildSign(Context context, JSONObject obj) {


        String sign = null;

        try {
            StringBuilder builder = new StringBuilder();

            Map<String, String> signMap = toMap(obj);
            for (Map.Entry<String, String> entry : signMap.entrySet()) {
                // Empty values drop out of the signed text, so a field sent empty is not covered
                // by the signature.
                if (!TextUtils.isEmpty(entry.getValue()))
                    builder.append(entry.getKey()).append("=")
                            .append(entry.getValue()).append("&");
            }

            // Logged before the secret is appended, so the log shows the fields but not the
            // secret.
            Logger.log("MD5前：" + builder.toString());

            builder.append("secret=").append(
                    AccountManager.getInstance().getString(context, "gzyx_sign"));

            sign = CommonUtils.md5(builder.toString());

        } catch (Exception e) {
        }

        return sign;
    }


    /**
     * Uploads with a blocking execute, so it has to run off the main thread, where Android rejects
     * network calls. It returns the url from the response's data object only when res_code is "0",
     * and null when the user is not logged in, has an empty user_id, or any later step fails.
     */
    public String uploadImage(Context context, File file) {


        JSONObject userObj = AccountManager.getInstance().getLoginInfo(context);
        if (userObj == null)
            return null;
        else {
            try {
                if (TextUtils.isEmpty(userObj.getString("user_id")))
                    return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        MultipartBody requestBody;

        String timeStamp = CommonUtils.getTimestamp();
        // ".jpg" is appended to the whole file name, so "shot.png" is sent as "shot.png.jpg".
        String fileName = file.getName() + ".jpg";

        String gameId = AccountManager.getInstance().getString(context, "game_id");
        String channelId = AccountManager.getInstance().getString(context, "channel_id");

        try {
            // The sign is the MD5 of user_id, game_id, channel_id, timestamp and gzyx_sign
            // concatenated; the file part goes out with the text/plain type.
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", userObj.getString("user_id"))
                    .addFormDataPart("game_id", gameId)
                    .addFormDataPart("channel_id", channelId)
                    .addFormDataPart("timestamp", timeStamp)
                    .addFormDataPart("sign", CommonUtils.md5(userObj.getString("user_id") +
                            gameId +
                            channelId +
                            timeStamp +
                            AccountManager.getInstance().getString(context, "gzyx_sign")))
                    .addFormDataPart("file", fileName,
                            RequestBody.create(textMediaType, file))
                    .build();
        } catch (JSONException e) {
            e.printStackTrace();
            requestBody = null;
        }

        Request request = new Request.Builder()
                .url(resolveUrl("/app/upload/image"))
                .post(requestBody)
                .build();

        Response response;
        try {
            // Blocks until the server answers or a 30 second timeout set in the constructor
            // expires; an IOException ends in null.
            response = client.newCall(request).execute();

            if (response != null) {
                // string() reads the whole body into memory and closes it.
                String dataString = response.body().string();
                if (!TextUtils.isEmpty(dataString)) {
                    try {
                        JSONObject jsonObject = new JSONObject(dataString);
                        if (jsonObject.getString("res_code").equals("0")) {
                            JSONObject dataJsonObj = jsonObject.getJSONObject("data");
                            return dataJsonObj.getString("url");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        }


        return null;
    }


}
