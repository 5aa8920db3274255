// Stand-in for the platform's API server (not to be had here): a small working replacement on
// OkHttp's MockWebServer, reached through the JVM's proxy and trust-store settings.
package apiserver;

import com.tencent.ysdk.module.pay.BillingLedger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the platform's API server (https://{app,login,pay,h5api,ad}.api-host.example and
 * http://….test.api-host.example): a small working replacement on OkHttp's MockWebServer that
 * keeps users, installs, orders, messages, FAQ, feedback and uploads, and checks every sign the
 * way ServerApi computes it.
 *
 * The app reaches it through the JVM's own settings: start() points https.proxyHost/Port at a
 * MockWebServer that answers CONNECT and then speaks TLS with a certificate for
 * *.api-host.example, and http.proxyHost/Port at a plain one for the test environment. The CA
 * that signs that certificate is made once per class loader (Robolectric sandbox) and goes into
 * the PKCS12 file that javax.net.ssl.trustStore names. start() must therefore run before anything touches SSL (the
 * JVM's default SSLContext reads the trust store once) and before ServerApi is first used (its
 * OkHttpClient takes the trust store when it is built). The server routes by path: ServerApi's
 * resolveUrl moves the /app, /login, /pay, /h5api and /ad prefixes into the host name.
 */
public final class ApiServer {
    public static final String GAME_ID = "1001";
    public static final String CHANNEL_ID = "2001";
    public static final String SECRET = "wwzhcq-secret-key";
    public static final String GAME_URL = "https://h5.api-host.example/game/index.html";
    public static final String BASE_URL = "https://app.api-host.example";
    /** Size of the update package served at the download_url. */
    public static final int DOWNLOAD_SIZE = 64 * 1024;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static HandshakeCertificates serverCertificates;

    /** The game's current version; an app_version below it gets the update in app_setting. */
    public volatile String currentVersion = "1.0";
    public volatile int forceUpdate = 0;
    public volatile String updateContent = "1.修复已知问题\n2.优化游戏体验";
    public volatile String chatUrl = "https://h5api.api-host.example/chat/index.html";

    /** Paths received, in order (host dropped, query kept). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Users by "source:openid": user_id, source, openid, unionid, nickname, headimgurl, reg_id, user_key, server_id, token. */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** Install reports by device_id (the first report's fields). */
    public final Map<String, Map<String, String>> installs = new ConcurrentHashMap<>();
    /** order_id, openid, total_fee, user_id, paid ("true"/"false"). */
    public final List<Map<String, String>> orders = new CopyOnWriteArrayList<>();
    /** Request fields as sent; conversions carry convert_type, identify, source, user_id. */
    public final List<Map<String, String>> conversions = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> roles = new CopyOnWriteArrayList<>();
    /** contact, msg, pic, user_id. */
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    /** Uploaded files by the url the server answered (and serves). */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Popup messages for every user: id, title, message, open_way, web_url. */
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    /** Read marks: user_id to the ids of the messages that user has read. */
    public final Map<String, Set<String>> readMessages = new ConcurrentHashMap<>();
    /** FAQ entries: id, question, answer. */
    public final List<Map<String, String>> faqs = new CopyOnWriteArrayList<>();
    /** QQ groups: name, qq, url (empty url: the page copies the number). */
    public final List<Map<String, String>> qqGroups = new CopyOnWriteArrayList<>();
    /** Sent as data.all_setting of the dynamic init data. */
    public final Map<String, String> allSetting = new ConcurrentHashMap<>();

    private final MockWebServer httpsProxy = new MockWebServer();
    private final MockWebServer httpProxy = new MockWebServer();
    private final AtomicInteger nextUserId = new AtomicInteger(10001);
    private final AtomicInteger nextOrder = new AtomicInteger(1);
    private final AtomicInteger nextUpload = new AtomicInteger(1);

    private ApiServer() {
        addFaq("1", "充值未到账怎么办？", "请稍等几分钟后重新登录游戏；仍未到账请联系客服并提供订单号。");
        addQqGroup("玩家交流群：", "123456789", "");
    }

    public static ApiServer start() {
        try {
            ApiServer server = new ApiServer();
            java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
            server.httpsProxy.useHttps(tls().sslSocketFactory(), true);
            server.httpsProxy.setProtocolNegotiationEnabled(false);
            server.httpsProxy.setDispatcher(server.dispatcher(true));
            server.httpProxy.setDispatcher(server.dispatcher(false));
            server.httpsProxy.start();
            server.httpProxy.start();
            System.setProperty("https.proxyHost", server.httpsProxy.getHostName());
            System.setProperty("https.proxyPort", String.valueOf(server.httpsProxy.getPort()));
            System.setProperty("http.proxyHost", server.httpProxy.getHostName());
            System.setProperty("http.proxyPort", String.valueOf(server.httpProxy.getPort()));
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("API server failed to start", e);
        }
    }

    public void shutdown() {
        try {
            httpsProxy.shutdown();
            httpProxy.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The server certificate, signed by a CA made once and written to the JVM's trust store. */
    private static synchronized HandshakeCertificates tls() throws Exception {
        if (serverCertificates == null) {
            HeldCertificate ca = new HeldCertificate.Builder()
                    .certificateAuthority(0).commonName("api-host test CA").build();
            HeldCertificate cert = new HeldCertificate.Builder()
                    .commonName("api-host.example")
                    .addSubjectAlternativeName("*.api-host.example")
                    .addSubjectAlternativeName("*.test.api-host.example")
                    .signedBy(ca).build();
            // Another Robolectric sandbox (class loader) may have made its CA already: add to its store.
            String path = System.getProperty("javax.net.ssl.trustStore");
            File file = path != null ? new File(path) : File.createTempFile("api-host-ca", ".p12");
            file.deleteOnExit();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = path != null ? new FileInputStream(file) : null) {
                store.load(in, "changeit".toCharArray());
            }
            store.setCertificateEntry("api-host-ca-" + store.size(), ca.certificate());
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            serverCertificates = new HandshakeCertificates.Builder()
                    .heldCertificate(cert, ca.certificate()).build();
        }
        return serverCertificates;
    }

    public void addMessage(String id, String title, String message, int openWay, String webUrl) {
        messages.add(row("id", id, "title", title, "message", message,
                "open_way", String.valueOf(openWay), "web_url", webUrl));
    }

    public void addFaq(String id, String question, String answer) {
        faqs.add(row("id", id, "question", question, "answer", answer));
    }

    public void addQqGroup(String name, String qq, String url) {
        qqGroups.add(row("name", name, "qq", qq, "url", url));
    }

    /** The update package served at the current version's download_url. */
    public byte[] downloadBytes() {
        byte[] bytes = new byte[DOWNLOAD_SIZE];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + currentVersion.hashCode());
        return bytes;
    }

    public String downloadUrl() {
        return BASE_URL + "/download/game-" + currentVersion + ".apk";
    }

    private Dispatcher dispatcher(final boolean tunnel) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                return handle(request);
            }

            @Override
            public MockResponse peek() {
                return tunnel ? new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                        : super.peek();
            }
        };
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        // A proxied plain request carries the absolute URL; its path is what counts here.
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target.startsWith("http") ? target : "http://h" + target);
        String path = url.encodedPath();
        requests.add(url.encodedQuery() == null ? path : path + "?" + url.encodedQuery());
        try {
            if (path.startsWith("/fqa/detail/id/")) return faqDetail(path.substring(15));
            if (path.startsWith("/download/")) return download(path);
            if (path.startsWith("/upload/files/")) return uploaded(path);
            if (path.equals("/upload/image")) return uploadImage(request);
            if (!"POST".equals(request.getMethod())) return error(404, "接口不存在").setResponseCode(404);
            Map<String, String> f = fields(request.getBody().readUtf8());
            if (!GAME_ID.equals(f.get("game_id"))) return error(1001, "游戏不存在");
            switch (path) {
                case "/AppInit/initData": return initData(f);
                case "/InstallData/userInstall": return userInstall(f);
                case "/AppInit/dynamicInitData": return dynamicInitData(f);
                case "/AuthLogin/login": return login(f);
                case "/account/getUserInfo": return userInfo(f);
                case "/message/getPopMsg": return popMessages(f);
                case "/message/readPopMsg": return readPopMessage(f);
                case "/fqa/service": return faqService();
                case "/account/addFeedback": return addFeedback(f);
                case "/Unifiedorder/sdk_jsonp_order": return order(f);
                case "/GameClientData/record": return store(records, f, "上报成功");
                case "/Player/iosSdkCreateRole": return store(roles, f, "创建角色成功");
                case "/promotion/convert_log": return convertLog(f);
                default: return error(404, "接口不存在").setResponseCode(404);
            }
        } catch (JSONException e) {
            return error(1000, "参数错误");
        }
    }

    private MockResponse initData(Map<String, String> f) throws JSONException {
        // The game's ids and key at the top level; a channel of the game (channel.ini) is kept.
        JSONObject answer = answer(0, "成功");
        answer.put("game", GAME_ID);
        answer.put("channel", empty(f.get("channel_id")) ? CHANNEL_ID : f.get("channel_id"));
        answer.put("signkey", SECRET);
        return json(answer);
    }

    private MockResponse userInstall(Map<String, String> f) throws JSONException {
        if (!md5(f.get("game_id") + f.get("channel_id") + f.get("device_id") + SECRET).equals(f.get("sign"))) {
            return error(1002, "签名错误");
        }
        if (empty(f.get("device_id"))) return error(1000, "缺少设备号");
        boolean first = installs.putIfAbsent(f.get("device_id"), f) == null;
        return ok(new JSONObject().put("is_new", first));
    }

    private MockResponse dynamicInitData(Map<String, String> f) throws JSONException {
        JSONObject appSetting = new JSONObject();
        if (compareVersions(f.get("app_version"), currentVersion) < 0) {
            appSetting.put("version", currentVersion);
            appSetting.put("download_url", downloadUrl());
            appSetting.put("force_update", forceUpdate);
            appSetting.put("update_content", updateContent);
        }
        return ok(new JSONObject().put("app_setting", appSetting)
                .put("all_setting", new JSONObject(new TreeMap<>(allSetting))));
    }

    private MockResponse login(Map<String, String> f) throws JSONException {
        String openid = f.get("openid"), source = f.get("source");
        if (empty(openid) || empty(source)) return error(1000, "缺少openid或source");
        if (!md5(openid + f.get("game_id") + f.get("channel_id") + source + SECRET).equals(f.get("sign"))) {
            return error(1002, "签名错误");
        }
        Map<String, String> user = users.get(source + ":" + openid);
        boolean register = user == null;
        if (register) {
            String userId = String.valueOf(nextUserId.getAndIncrement());
            user = new ConcurrentHashMap<>(row("user_id", userId, "source", source, "openid", openid,
                    "unionid", empty(f.get("unionid")) ? source.toLowerCase() + "_" + openid : f.get("unionid"),
                    "reg_id", "reg" + userId + "_" + now(),
                    "user_key", UUID.randomUUID().toString().replace("-", ""), "server_id", "1"));
            users.put(source + ":" + openid, user);
        }
        user.put("nickname", nonNull(f.get("nickname")));
        user.put("headimgurl", nonNull(f.get("headimgurl")));
        user.put("token", md5(user.get("user_id") + now() + SECRET));
        JSONObject data = userData(user);
        data.put("is_register", register);
        return ok(data);
    }

    private MockResponse userInfo(Map<String, String> f) throws JSONException {
        if (!md5(f.get("user_name") + f.get("game_id") + f.get("timestamp") + SECRET).equals(f.get("sign"))) {
            return error(1002, "签名错误");
        }
        Map<String, String> user = findUser("unionid", f.get("user_name"));
        if (user == null) return error(1003, "用户不存在");
        return ok(userData(user).put("user_key", user.get("user_key")).put("server_id", user.get("server_id")));
    }

    private MockResponse popMessages(Map<String, String> f) throws JSONException {
        if (!buildSign(f).equals(f.get("sign"))) return error(1002, "签名错误");
        Map<String, String> user = findUser("user_id", f.get("user_id"));
        if (user == null) return error(1003, "用户不存在");
        Set<String> read = readMarks(user.get("user_id"));
        JSONArray pop = new JSONArray();
        for (Map<String, String> m : messages) {
            if (!read.contains(m.get("id"))) pop.put(new JSONObject(m).put("open_way", Integer.parseInt(m.get("open_way"))));
        }
        return ok(new JSONObject().put("pop", pop));
    }

    private MockResponse readPopMessage(Map<String, String> f) throws JSONException {
        if (!buildSign(f).equals(f.get("sign"))) return error(1002, "签名错误");
        Map<String, String> user = findUser("user_id", f.get("user_id"));
        if (user == null) return error(1003, "用户不存在");
        if (find(messages, "id", f.get("msg_id")) == null) return error(1004, "消息不存在");
        readMarks(user.get("user_id")).add(f.get("msg_id"));
        return ok(new JSONObject().put("msg_id", f.get("msg_id")));
    }

    private MockResponse faqService() throws JSONException {
        JSONArray groups = new JSONArray();
        for (Map<String, String> g : qqGroups) groups.put(new JSONObject(g));
        JSONArray fqa = new JSONArray();
        for (Map<String, String> q : faqs) {
            fqa.put(new JSONObject().put("id", q.get("id")).put("question", q.get("question")));
        }
        return ok(new JSONObject().put("qqquns", groups).put("chat_url", chatUrl).put("fqa", fqa));
    }

    private MockResponse faqDetail(String id) {
        Map<String, String> q = find(faqs, "id", id);
        if (q == null) return html("<p>问题不存在</p>").setResponseCode(404);
        return html("<h3>" + q.get("question") + "</h3><p>" + q.get("answer") + "</p>");
    }

    private MockResponse addFeedback(Map<String, String> f) throws JSONException {
        if (!buildSign(f).equals(f.get("sign"))) return error(1002, "签名错误");
        Map<String, String> user = findUser("user_key", f.get("user_key"));
        if (empty(f.get("user_key")) || user == null) return error(1005, "user_key无效，请重新登录");
        if (empty(f.get("msg"))) return error(1000, "请输入反馈内容");
        feedback.add(row("contact", f.get("contact"), "msg", f.get("msg"), "pic", f.get("pic"),
                "user_id", user.get("user_id")));
        return json(answer(0, "反馈成功，感谢您的支持"));
    }

    private MockResponse uploadImage(RecordedRequest request) throws JSONException {
        // Multipart form: split at the boundary; each part is headers, a blank line, the content.
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(nonNull(request.getHeader("Content-Type")));
        if (!b.find()) return error(1000, "缺少文件");
        Map<String, String> f = new TreeMap<>();
        byte[] file = null;
        for (String part : request.getBody().readString(LATIN1).split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find()) continue;
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(LATIN1);
            if (part.substring(0, split).contains("filename=")) file = content;
            else f.put(name.group(1), new String(content, UTF8));
        }
        if (!GAME_ID.equals(f.get("game_id"))) return error(1001, "游戏不存在");
        if (!md5(f.get("user_id") + f.get("game_id") + f.get("channel_id") + f.get("timestamp") + SECRET)
                .equals(f.get("sign"))) {
            return error(1002, "签名错误");
        }
        if (file == null || file.length == 0) return error(1000, "缺少文件");
        String url = BASE_URL + "/upload/files/" + f.get("user_id") + "_" + nextUpload.getAndIncrement() + ".jpg";
        uploads.put(url, file);
        JSONObject answer = answer(0, "上传成功").put("res_code", "0");
        return json(answer.put("data", new JSONObject().put("url", url)));
    }

    private MockResponse uploaded(String path) {
        byte[] bytes = uploads.get(BASE_URL + path);
        if (bytes == null) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(bytes));
    }

    private MockResponse download(String path) {
        if (!downloadUrl().equals(BASE_URL + path)) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(new Buffer().write(downloadBytes()));
    }

    private MockResponse order(Map<String, String> f) throws JSONException {
        String openid = f.get("openid");
        long fee;
        try {
            fee = Long.parseLong(nonNull(f.get("total_fee")));
        } catch (NumberFormatException e) {
            fee = 0;
        }
        if (empty(openid) || fee <= 0) return error(1000, "缺少openid或total_fee");
        String orderId = "GZ" + now() + String.format("%04d", nextOrder.getAndIncrement());
        Map<String, String> order = new ConcurrentHashMap<>(row("order_id", orderId, "openid", openid,
                "total_fee", String.valueOf(fee), "user_id", nonNull(f.get("user_id")), "paid", "false"));
        orders.add(order);
        JSONObject data = new JSONObject().put("order_id", orderId);
        // Paid from the account's balance when it covers the order; otherwise a recharge first.
        if (BillingLedger.take(openid, fee)) {
            order.put("paid", "true");
            data.put("op_type", "2");
        } else {
            data.put("op_type", "1").put("zoneid", "1").put("total_fee", String.valueOf(fee));
        }
        return ok(data);
    }

    private MockResponse convertLog(Map<String, String> f) throws JSONException {
        if (empty(f.get("convert_type")) || empty(f.get("source"))) return error(1000, "缺少convert_type或source");
        return store(conversions, f, "上报成功");
    }

    private MockResponse store(List<Map<String, String>> list, Map<String, String> f, String msg) throws JSONException {
        list.add(f);
        return json(answer(0, msg).put("data", new JSONObject()));
    }

    private JSONObject userData(Map<String, String> user) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : new String[]{"user_id", "nickname", "source", "headimgurl", "unionid", "reg_id"}) {
            data.put(key, user.get(key));
        }
        data.put("game_url", GAME_URL + "?user_id=" + user.get("user_id") + "&token=" + user.get("token"));
        data.put("timestamp", String.valueOf(now()));
        return data;
    }

    private Map<String, String> findUser(String key, String value) {
        return find(new ArrayList<>(users.values()), key, value);
    }

    private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        for (Map<String, String> m : list) {
            if (m.get(key) != null && m.get(key).equals(value)) return m;
        }
        return null;
    }

    private Set<String> readMarks(String userId) {
        Set<String> set = readMessages.get(userId);
        if (set == null) {
            set = Collections.synchronizedSet(new HashSet<String>());
            readMessages.put(userId, set);
        }
        return set;
    }

    /** ServerApi.buildSign: sorted non-empty pairs of every field but sign, then the secret. */
    static String buildSign(Map<String, String> f) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(f).entrySet()) {
            if (!e.getKey().equals("sign") && !empty(e.getValue())) {
                builder.append(e.getKey()).append("=").append(e.getValue()).append("&");
            }
        }
        return md5(builder.append("secret=").append(SECRET).toString());
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares dotted versions part by part as numbers: "1.10" is above "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = nonNull(a).split("\\."), y = nonNull(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The request's JSON fields as strings, the way ServerApi.toMap reads them. */
    private static Map<String, String> fields(String body) throws JSONException {
        Map<String, String> map = new ConcurrentHashMap<>();
        JSONObject obj = new JSONObject(body.isEmpty() ? "{}" : body);
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            map.put(key, obj.getString(key));
        }
        return map;
    }

    private static Map<String, String> row(String... pairs) {
        Map<String, String> map = new ConcurrentHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], nonNull(pairs[i + 1]));
        return map;
    }

    private static JSONObject answer(int code, String msg) throws JSONException {
        return new JSONObject().put("res_code", code).put("msg", msg);
    }

    private static MockResponse ok(JSONObject data) throws JSONException {
        return json(answer(0, "成功").put("data", data));
    }

    private static MockResponse error(int code, String msg) {
        try {
            return json(answer(code, msg).put("err_msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(JSONObject answer) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(new Buffer().writeString(answer.toString(), UTF8));
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(new Buffer()
                .writeString("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>", UTF8));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
