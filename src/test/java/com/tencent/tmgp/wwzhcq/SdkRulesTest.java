/*
 * Pins two SDK rules without any activity. initSdk keeps the ids already stored until one of them
 * is emptied. JsonResponseHandler sorts every answer into success, error or failure, each followed
 * by finish. The local Handler records each callback as a string, in order, so a whole sequence is
 * compared at once, and await polls until finish has been recorded.
 */
package com.tencent.tmgp.wwzhcq;

import android.content.Context;

import com.melrolor.sdk.api.SdkApi;
import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.network.JsonResponseHandler;
import com.melrolor.sdk.api.network.ServerApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.ApiServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;

public class SdkRulesTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedIdsWinOverInitSdkArgumentsUntilOneIsEmpty() {
        SdkApi.API.initSdk(context, "1001", "2001", "k1");
        // The second call does not overwrite the values stored by the first.
        SdkApi.API.initSdk(context, "9", "8", "k2");
        assertEquals("1001/2001/k1", ids());
        // Emptying channel_id alone is enough for the next call to store all three new arguments.
        AccountManager.getInstance().putString(context, "channel_id", "");
        SdkApi.API.initSdk(context, "9", "8", "k2");
        assertEquals("9/8/k2", ids());
    }

    @Test
    public void jsonAnswersSplitIntoSuccessErrorAndFailure() throws Exception {
        Handler h = new Handler();
        ServerApi.API.postInitData(context, h); // no game_id stored: the server answers res_code 1001
        assertEquals("[error 1001, finish]", await(h));
        AccountManager.getInstance().putString(context, "game_id", ApiServer.GAME_ID);
        // Once game_id is stored, the same call answers res_code 0 and reaches onSuccess.
        ServerApi.API.postInitData(context, h = new Handler());
        assertEquals("[success 0, finish]", await(h));

        OkHttpClient client = new OkHttpClient();
        // A 404 goes to onFailure with the status code in the message.
        client.newCall(new Request.Builder().url(ApiServer.BASE_URL + "/no/such/path").build()).enqueue(h = new Handler());
        assertEquals("[failure 请求失败：404, finish]", await(h));
        // This path's answer must end in the data-error failure and not in onSuccess or onError.
        client.newCall(new Request.Builder().url(ApiServer.BASE_URL + "/fqa/detail/id/1").build()).enqueue(h = new Handler());
        assertEquals("[failure 数据异常，请重试, finish]", await(h));

        // onResponse is called directly on a 200 response built in place; a res_code given as the
        // string "0" still counts as success.
        Request request = new Request.Builder().url(ApiServer.BASE_URL).build();
        (h = new Handler()).onResponse(null, new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("application/json"), "{\"res_code\":\"0\"}")).build());
        assertEquals("[success 0, finish]", await(h));
    }

    private String ids() {
        AccountManager am = AccountManager.getInstance();
        // Joins game_id, channel_id and gzyx_sign with slashes, as in 1001/2001/k1.
        return am.getString(context, "game_id") + "/" + am.getString(context, "channel_id") + "/" + am.getString(context, "gzyx_sign");
    }

    private static String await(final Handler h) throws Exception {
        idleUntil(() -> h.got.contains("finish"));
        return h.got.toString();
    }

    private static class Handler extends JsonResponseHandler<JSONObject> {
        /**
         * CopyOnWriteArrayList lets callbacks that may run on OkHttp's threads append while the
         * test thread reads.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        protected void onSuccess(JSONObject data) {
            got.add("success " + data.optString("res_code"));
        }

        protected void onError(JSONObject data) {
            got.add("error " + data.optString("res_code"));
        }

        protected void onFailure(String message) {
            got.add("failure " + message);
        }

        protected void onFinish() {
            got.add("finish");
        }
    }
}
