/*
 * Screen under a back/close title bar that lists FAQ questions, group entries and links to
 * feedback and an online chat page. onContentReady binds an empty list to the adapter and triggers
 * onRefresh. onRefresh posts a request whose static callback, holding the fragment weakly, fills
 * the list, renders the group entries and stores a chat URL with account parameters appended.
 * Clicks on the feedback or chat areas, the list and the group entries are turned into
 * DialogCallback calls. The spinner shown by onRefresh is cleared in the callback's onFinish.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.network.AccountManager;
import com.melrolor.sdk.api.network.JsonResponseHandler;
import com.melrolor.sdk.api.network.ServerApi;
import com.melrolor.sdk.api.util.DensityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KefuFragment extends TitleBarFragment
        implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    public static KefuFragment newInstance() {
        return new KefuFragment();
    }

    private LinearLayout feedbackLayout;
    private LinearLayout onlineLayout;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * The adapter holds the same list instance as questions, so the response handler updates the
     * rows by mutating that list and notifying the adapter.
     */
    private QuestionAdapter adapter;
    private List<QuestionItem> questions;
    /**
     * Container rebuilt on every successful response with one TextView per group entry.
     */
    private LinearLayout qqLayout;

    /**
     * Listeners registered with this reach TitleBarFragment.onClick, which forwards non-title ids
     * to onContentClick.
     */
    @Override
    protected View createContent() {
        View content = inflateLayout("gz_fragment_kefu");
        feedbackLayout = content.findViewById(resolveViewId("gz_kefu_linl_yjfk"));
        onlineLayout = content.findViewById(resolveViewId("gz_kefu_linl_rgkf"));
        refreshLayout = content.findViewById(resolveViewId("gz_kefu_srl"));
        listView = content.findViewById(resolveViewId("gz_kefu_lv"));
        qqLayout = content.findViewById(resolveViewId("gz_kefu_linl_qqqs"));
        refreshLayout.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        feedbackLayout.setOnClickListener(this);
        onlineLayout.setOnClickListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light, android.R.color.holo_blue_bright);
        return content;
    }

    /**
     * Builds one clickable TextView per JSON entry. Nothing happens if the array is null, the
     * fragment has no activity or the container isn't inflated yet.
     */
    private void renderQqList(JSONArray array) {
        if (array != null && getActivity() != null && qqLayout != null) {
            // Clearing first makes a second refresh replace the entries instead of appending
            // duplicates.
            qqLayout.removeAllViews();
            // One LayoutParams object is shared by every TextView. Each pass sets the same left
            // margin of 12dp converted to pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            for (int i = 0; i < array.length(); i++) {
                try {
                    // An entry missing name, qq or url throws here or below and is skipped before
                    // its view is added; the remaining entries still render.
                    final JSONObject item = array.getJSONObject(i);
                    params.leftMargin = DensityUtil.dp2px(getResources(), 12);
                    final TextView textView = new TextView(qqLayout.getContext());
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    // If the color name doesn't resolve (id 0), the TextView keeps its default
                    // text color.
                    int colorId = resolveColorId("gz_color_txt_6767");
                    if (colorId != 0) {
                        textView.setTextColor(getResources().getColor(colorId));
                    }
                    textView.setTextSize(12);
                    // The name is followed by the qq value, underlined and colored orange through
                    // HTML markup.
                    String txt = item.getString("name") + "<u><font color='#ff8338'>" + item.getString("qq") + "</font></u>";
                    // Android N and later takes a mode flag; older versions only have the
                    // one-argument fromHtml.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textView.setText(Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        textView.setText(Html.fromHtml(txt));
                    }
                    final String url = item.getString("url");
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a URL, a tap copies the qq value to the clipboard and shows
                            // a copied-to-clipboard message. With a URL, the host is asked to open
                            // it.
                            if (TextUtils.isEmpty(url)) {
                                try {
                                    if (getActivity() != null) {
                                        Context context = getActivity().getApplicationContext();
                                        ClipboardManager clipboard = (ClipboardManager)
                                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("text", item.getString("qq"));
                                        clipboard.setPrimaryClip(clip);
                                        if (listener != null) {
                                            listener.showMessage("已将号码复制到剪切板");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (listener != null) {
                                    // false keeps this page open.
                                    listener.openUrl(url, false);
                                }
                            }
                        }
                    });
                    qqLayout.addView(textView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing without a listener. The chat branch reads the URL stored by the response
     * handler and stays silent if no non-empty URL has been stored.
     */
    @Override
    protected void onContentClick(int id) {
        if (listener != null) {
            if (id == resolveViewId("gz_kefu_linl_yjfk")) {
                listener.onFeedback();
            } else if (id == resolveViewId("gz_kefu_linl_rgkf")) {
                String chatUrl = AccountManager.getInstance().getChatUrl(getActivity().getApplicationContext());
                if (!TextUtils.isEmpty(chatUrl)) {
                    listener.showWebPage(getString(resolveStringId("gz_fragment_kefu_rgkf")), chatUrl);
                }
            }
        }
    }

    /**
     * Creates the list and adapter before the first refresh, so handleData always finds both set.
     */
    @Override
    protected void onContentReady() {
        setTitleRes(resolveStringId("gz_fragment_kefu_title"));
        questions = new ArrayList<>();
        adapter = new QuestionAdapter(questions, getActivity());
        listView.setAdapter(adapter);
        onRefresh();
    }

    /**
     * Called both on first display and on a swipe gesture. The spinner switched on here is
     * switched off in the callback's onFinish.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        ServerApi.API.postFaqService(getActivity().getApplicationContext(),
                new KefuRequestCallback(KefuFragment.this));
    }

    /**
     * The position indexes straight into questions, the same list the adapter shows. The detail
     * page URL is built from the item's id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            QuestionItem item = questions.get(position);
            listener.showWebPage(item.getQuestion(), ServerApi.API.getFaqDetailUrl(item.getId()));
        }
    }

    /**
     * A static class with a WeakReference keeps a pending request from holding the fragment. Each
     * handler returns early once the fragment has been collected.
     */
    private static class KefuRequestCallback extends JsonResponseHandler {
        private WeakReference<KefuFragment> ref;

        KefuRequestCallback(KefuFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        protected void onSuccess(Object result) {
            handleData((JSONObject) result);
        }

        /**
         * The response object passes through transform unchanged, which is why onSuccess can cast
         * its result back to JSONObject.
         */
        @Override
        protected Object parse(JSONObject response) {
            return transform(response);
        }

        protected JSONObject transform(JSONObject data) {
            return data;
        }

        /**
         * Requires a "data" object. Its qqquns, chat_url and fqa keys are each optional, since
         * isNull is true for absent keys as well.
         */
        protected void handleData(JSONObject data) {
            if (ref == null || ref.get() == null) {
                return;
            }
            KefuFragment fragment = ref.get();
            if (fragment.getActivity() == null) {
                return;
            }
            List<QuestionItem> items = new ArrayList<>();
            try {
                JSONObject jsonObject = data.getJSONObject("data");
                if (!jsonObject.isNull("qqquns")) {
                    fragment.renderQqList(jsonObject.getJSONArray("qqquns"));
                }
                if (!jsonObject.isNull("chat_url")) {
                    // The chat URL gets the base request parameters, plus user_id when user info
                    // exists, minus gzyx_sign, as its query. It is then saved for onContentClick.
                    String url = jsonObject.getString("chat_url");
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject params = ServerApi.API.getBaseParams(fragment.getActivity().getApplicationContext());
                        if (params != null) {
                            JSONObject userInfo = AccountManager.getInstance().getUserInfo(fragment.getActivity().getApplicationContext());
                            if (userInfo != null) {
                                params.put("user_id", userInfo.getString("user_id"));
                            }
                            params.remove("gzyx_sign");
                            url = ServerApi.API.appendQuery(url, params);
                            AccountManager.getInstance().setChatUrl(fragment.getActivity().getApplicationContext(), url);
                        }
                    }
                }
                // Each fqa entry needs question and id. If, say, the third of five entries lacks
                // id, it throws after setQuestion and before add, so only the first two are kept.
                if (!jsonObject.isNull("fqa")) {
                    JSONArray array = jsonObject.getJSONArray("fqa");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        QuestionItem item = new QuestionItem();
                        item.setQuestion(obj.getString("question"));
                        item.setId(obj.getString("id"));
                        items.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The list is replaced after the catch. A parse failure therefore still shows whatever
            // entries were collected, and an empty list if "data" itself is missing.
            fragment.questions.clear();
            fragment.questions.addAll(items);
            fragment.adapter.notifyDataSetChanged();
        }

        /**
         * Shows the server's err_msg through the host. A missing err_msg is only printed.
         */
        @Override
        protected void onError(JSONObject errorData) {
            if (ref == null || ref.get() == null) {
                return;
            }
            KefuFragment fragment = ref.get();
            try {
                fragment.listener.showMessage(errorData.getString("err_msg"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Passes the failure text straight to the host.
         */
        @Override
        protected void onFailure(String msg) {
            if (ref == null || ref.get() == null) {
                return;
            }
            KefuFragment fragment = ref.get();
            fragment.listener.showMessage(msg);
        }

        /**
         * Stops the spinner started in onRefresh.
         */
        @Override
        protected void onFinish() {
            if (ref == null || ref.get() == null) {
                return;
            }
            KefuFragment fragment = ref.get();
            if (fragment.refreshLayout.isRefreshing()) {
                fragment.refreshLayout.setRefreshing(false);
            }
        }
    }
}
