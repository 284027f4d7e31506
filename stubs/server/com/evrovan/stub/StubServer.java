// Stand-in for the app's outside servers, which can't be had here: the content API (wxtop.sa.example), the course
// API and course pages (appsearch.m.example, appsearch.example, share.example), suggestions, search, comment,
// feedback and resource pages, transcoded articles, tiny links and the course API again (sa.example), original
// article and video pages (mp.example, v.example), images (img.example, cdn.example, static.example), the update
// server (updates.example), the stats server (stats.example), the comments service that the comments SDK stand-in
// calls (comments.example) and WeChat's sign-in API (api.weixin.qq.com, over HTTPS). The update check and the stats
// (pv.gif) answer over HTTPS only: a plain-HTTP request for them gets a redirect to HTTPS.
// It listens on System.getProperty("stub.addr", "127.0.0.1"), port 80 and 443, and tells hosts apart by the Host
// header; stubs/hosts maps the names to that address. Answers are computed from stubs/data.json (or -Dstub.data)
// and from what clients sent before; the resource pack is the one the app ships (src/main/assets/resource, or
// -Dstub.resources) unless the data file's "resources" gives a file's text. Tests call start()/stop(); main() runs it alone.
package com.evrovan.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    private static final Object LOCK = new Object();
    private static final char[] STORE_PASS = "stubpass".toCharArray();
    private static final String GIF = "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";
    private static final int[] COLORS = {0x8fc1e3, 0xf4a261, 0x90be6d, 0xe76f51, 0x9b8fd1, 0x5fb3a8, 0xe9c46a};

    private static SSLContext tls;
    private static HttpServer http;
    private static HttpsServer https;
    private static JSONObject data;
    private static long startSec;
    private static byte[] aesKey;

    // What clients sent before; cleared by start() and reset().
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, List<JSONObject>> recorded = new HashMap<>();
    private static final List<String> stats = new ArrayList<>();
    private static final Map<Integer, Integer> clicks = new HashMap<>();
    private static final Map<Integer, Integer> learners = new HashMap<>();
    private static final List<String> tinyLinks = new ArrayList<>();
    private static final List<String> searchWords = new ArrayList<>();
    private static final Set<String> usedCodes = new HashSet<>();
    private static final Map<String, String[]> accessTokens = new HashMap<>();
    private static final Map<String, String[]> refreshTokens = new HashMap<>();
    private static final Map<String, JSONObject> topics = new LinkedHashMap<>();
    private static final Map<String, String> commenters = new HashMap<>();
    private static long nextCommentId;

    /** One device (mid) as the content API knows it. */
    private static class User {
        List<Integer> channels;
        Integer city;
        final Set<String> hobbies = new LinkedHashSet<>();
        boolean hobbySent;
        final LinkedHashMap<String, JSONObject> favourites = new LinkedHashMap<>();
    }

    private static class Reply {
        int status = 200;
        String type;
        byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on " + System.getProperty("stub.addr", "127.0.0.1") + ":80 and :443");
        Thread.currentThread().join();
    }

    public static void start() throws Exception {
        synchronized (LOCK) {
            if (http != null) {
                return;
            }
            // A server started from another class loader in this JVM holds the ports; stop it first.
            Object previous = System.getProperties().get("stub.server.stop");
            if (previous instanceof Runnable) {
                ((Runnable) previous).run();
            }
            data = JSON.parseObject(FileUtils.readFileToString(new File(System.getProperty("stub.data", "stubs/data.json")),
                    StandardCharsets.UTF_8), Feature.OrderedField);
            Properties aes = new Properties();
            try (InputStream in = StubServer.class.getResourceAsStream("/com/evrovan/health/utils/aes.properties")) {
                aes.load(in);
            }
            aesKey = aes.getProperty("key").getBytes(StandardCharsets.US_ASCII);
            startSec = System.currentTimeMillis() / 1000;
            clearState();

            String addr = System.getProperty("stub.addr", "127.0.0.1");
            http = HttpServer.create(new InetSocketAddress(addr, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(addr, 443), 0);
            if (tls == null) {
                tls = makeTls();
            }
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", StubServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            System.getProperties().put("stub.server.stop", (Runnable) StubServer::stop);
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (http != null) {
                http.stop(0);
                https.stop(0);
                http = null;
                https = null;
                System.getProperties().remove("stub.server.stop");
            }
        }
    }

    /** Forgets what clients sent (devices, favourites, records, counters, tokens, tiny links). */
    public static void reset() {
        synchronized (LOCK) {
            clearState();
        }
    }

    /** The loaded data file; a test may change it (e.g. the "update" setting) while the server runs. */
    public static JSONObject data() {
        return data;
    }

    /** Decoded bodies posted to the stats server's pv.gif (and the queries of its GETs), oldest first. */
    public static List<String> stats() {
        synchronized (LOCK) {
            return new ArrayList<>(stats);
        }
    }

    /**
     * Requests recorded under a kind, oldest first: the decrypted JSON of each content-API action ("channel",
     * "data", "useract", "location", "config", "upload", ...), and "feedback", "search", "comein", "tiny".
     */
    public static List<JSONObject> recorded(String kind) {
        synchronized (LOCK) {
            List<JSONObject> list = recorded.get(kind);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    private static void clearState() {
        users.clear();
        recorded.clear();
        stats.clear();
        clicks.clear();
        learners.clear();
        tinyLinks.clear();
        searchWords.clear();
        usedCodes.clear();
        accessTokens.clear();
        refreshTokens.clear();
        topics.clear();
        commenters.clear();
        nextCommentId = 1;
    }

    // A self-signed certificate for the HTTPS hosts, made with the JDK's keytool; this JVM trusts it from now on.
    private static SSLContext makeTls() throws Exception {
        File store = File.createTempFile("stub-server", ".p12");
        store.delete();
        store.deleteOnExit();
        // The certificate made here is self-signed and names api.weixin.qq.com, updates.example
        // and stats.example, where the real WeChat host presents one issued by a public authority.
        // It is accepted only because the lines below make it the JVM's default trust. Clients
        // that use those defaults then trust this certificate alone, so other hosts' certificates
        // fail verification through them.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                "-dname", "CN=api.weixin.qq.com", "-ext", "SAN=dns:api.weixin.qq.com,dns:updates.example,dns:stats.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASS), "-keypass", new String(STORE_PASS))
                .redirectErrorStream(true).start();
        String out = IOUtils.toString(keytool.getInputStream(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, STORE_PASS);
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", keys.getCertificate("stub"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        // Under Robolectric, Conscrypt comes first among the security providers and the JDK's TLS classes fail to
        // start with it there; they are started once here with it set aside.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            client.createSSLEngine();
            server.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, position);
            }
        }
        return server;
    }

    // ---------------------------------------------------------------- transport

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            Reply reply;
            String path = ex.getRequestURI().getPath();
            if (!(ex instanceof HttpsExchange) && (path.equals("/update_platform/update.php") || path.equals("/pv.gif"))) {
                reply = new Reply(301, "text/plain", new byte[0]);
                reply.location = "https://" + host + ex.getRequestURI();
            } else {
                synchronized (LOCK) {
                    reply = route(host, ex.getRequestMethod(), path, query, body);
                }
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.location != null) {
                ex.getResponseHeaders().set("Location", reply.location);
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Reply route(String host, String method, String path, Map<String, String> q, byte[] body)
            throws Exception {
        String resourceName = path.startsWith("/wxpage/") ? path.substring("/wxpage/".length()) : "";
        if (resourceNames().contains(resourceName)) {
            String type = resourceName.startsWith("js/") ? "text/javascript; charset=utf-8"
                    : resourceName.startsWith("css/") ? "text/css; charset=utf-8" : "image/png";
            return new Reply(200, type, resource(resourceName));
        }
        switch (host) {
            case "wxtop.sa.example":
                return api(path.substring(1), q.get("mid"), body);
            case "appsearch.m.example":
            case "appsearch.example":
            case "share.example":
                if (path.equals("/wxpage/api/health_course.php")) {
                    return courseApi(q);
                } else if (path.equals("/wxpage/pure.php")) {
                    return purePage(q.get("url"));
                } else if (path.equals("/wxpage/healthbook_course_share.php")) {
                    JSONObject course = byId(data.getJSONArray("courses"), parseInt(q.get("id")));
                    return course == null ? notFound() : html(course.getString("title"), courseBody(course));
                }
                return notFound();
            case "sa.example":
            case "wxrd.appsearch.m.example":
                return sa(method, path, q, body);
            case "mp.example":
                return mpPage(path, q);
            case "v.example":
                return html("视频", "<h1>视频</h1><p class=\"meta\">" + esc(q.get("vid")) + "</p><video controls></video>");
            case "img.example":
            case "cdn.example":
            case "static.example":
                int w = q.containsKey("w") ? parseInt(q.get("w")) : 240;
                int h = q.containsKey("h") ? parseInt(q.get("h")) : 160;
                return new Reply(200, "image/png", png(w, h, COLORS[Math.abs(path.hashCode()) % COLORS.length]));
            case "updates.example":
                return update(path, q);
            case "stats.example":
                if (!path.equals("/pv.gif")) {
                    return notFound();
                }
                stats.add(URLDecoder.decode(method.equals("POST") ? new String(body, StandardCharsets.UTF_8)
                        : String.valueOf(q), "UTF-8"));
                return new Reply(200, "image/gif", Base64.getDecoder().decode(GIF));
            case "api.weixin.qq.com":
                return wechat(path, q);
            case "comments.example":
                return comments(path, q, body);
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- content API

    private static Reply api(String action, String mid, byte[] body) {
        JSONObject req;
        try {
            String text = new String(body, StandardCharsets.UTF_8);
            if (!text.startsWith("req=")) {
                return fail("缺少请求参数req");
            }
            req = JSON.parseObject(decrypt(URLDecoder.decode(text.substring(4), "UTF-8")));
        } catch (Exception e) {
            return fail("请求无法解密");
        }
        if (isEmpty(mid)) {
            mid = req.getString("mid");
        }
        if (isEmpty(mid)) {
            return fail("缺少mid");
        }
        record(action, req);
        User user = users.computeIfAbsent(mid, k -> new User());
        int act = req.getIntValue("action");
        JSONObject result = new JSONObject(true);
        switch (action) {
            case "channel":
                if (req.containsKey("action") && act == -1) {
                    JSONArray list = req.getJSONArray("channel_list");
                    if (list == null) {
                        return fail("缺少channel_list");
                    }
                    List<Integer> ids = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        int id = list.getJSONObject(i).getIntValue("id");
                        if (byId(data.getJSONArray("channels"), id) == null) {
                            return fail("频道不存在：" + id);
                        }
                        if (!ids.contains(id)) {
                            ids.add(id);
                        }
                    }
                    user.channels = ids;
                } else if (req.containsKey("action") && act == 3) {
                    JSONArray discovery = new JSONArray();
                    // Every channel, fixed ones included: the client stores them all and shows only the editable.
                    for (JSONObject c : objects(data.getJSONArray("channels"))) {
                        discovery.add(channelJson(c, user));
                    }
                    result.put("discovery_list", discovery);
                } else if (req.containsKey("action")) {
                    return fail("不支持的操作：" + act);
                } else {
                    result.put("showhobby", !user.hobbySent && user.hobbies.isEmpty());
                    result.put("channel_list", barChannels(user));
                    result.put("channel", channelJson(byId(data.getJSONArray("channels"), 2), user));
                    result.put("dot_ver", data.getString("dot_ver"));
                    result.put("selected", user.channels != null ? 1 : 0);
                }
                return ok(result);
            case "data":
                return newsPage(req, user, act);
            case "hottag":
                if (act != 1) {
                    return fail("不支持的操作：" + act);
                }
                List<String> words = new ArrayList<>(data.getJSONArray("hot_words").toJavaList(String.class));
                words.sort((a, b) -> Collections.frequency(searchWords, b) - Collections.frequency(searchWords, a));
                result.put("hottag_cnt", String.valueOf(words.size()));
                result.put("hottag_list", words);
                return ok(result);
            case "usercenter":
                if (act != 1) {
                    return fail("不支持的操作：" + act);
                }
                List<JSONObject> favourites = new ArrayList<>(user.favourites.values());
                Collections.reverse(favourites);
                result.put("favor_list", favourites);
                return ok(result);
            case "hobby":
                String target = req.getString("target");
                if (isEmpty(target)) {
                    return fail("缺少target");
                } else if (act == 1) {
                    user.hobbies.add(target);
                } else if (act == 2) {
                    user.hobbies.remove(target);
                } else {
                    return fail("不支持的操作：" + act);
                }
                return ok(result);
            case "useract":
                return userAction(req, user, act);
            case "location":
                if (act == 1) {
                    JSONObject city = locate(req.getString("location"), user);
                    for (String key : new String[]{"id", "city", "cityPY", "prov"}) {
                        result.put(key, city.get(key));
                    }
                } else if (act == 2) {
                    int cityId = req.getIntValue("selected_city_id");
                    if (byId(data.getJSONArray("cities"), cityId) == null) {
                        return fail("城市不存在：" + cityId);
                    }
                    user.city = cityId;
                } else {
                    return fail("不支持的操作：" + act);
                }
                return ok(result);
            case "config":
                JSONObject config = data.getJSONObject("config");
                result.put("version", config.getIntValue("version"));
                for (String section : new String[]{"startpage", "homebanner", "activity"}) {
                    result.put(section, configSection(config.getJSONObject(section), section.equals("homebanner")));
                }
                return ok(result);
            case "upload":
                if (req.getIntValue("data_type") != 1 || isEmpty(req.getString("data"))) {
                    return fail("上传数据无效");
                }
                return ok(result);
            default:
                return fail("未知接口：" + action);
        }
    }

    private static Reply newsPage(JSONObject req, User user, int act) {
        JSONObject channelReq = req.getJSONObject("channel");
        if (channelReq == null) {
            return fail("缺少channel");
        }
        int channelId = channelReq.getIntValue("id");
        if (byId(data.getJSONArray("channels"), channelId) == null) {
            return fail("频道不存在：" + channelId);
        }
        if (act != 1 && act != 2) {
            return fail("不支持的操作：" + act);
        }
        JSONArray hobbyList = req.getJSONArray("hobby_list");
        if (hobbyList != null) {
            user.hobbies.addAll(hobbyList.toJavaList(String.class));
            user.hobbySent = true;
        }
        List<JSONObject> items = channelItems(channelId, channelReq.getIntValue("subid"), user);
        int from = 0;
        if (act == 2) {
            long start;
            try {
                start = Long.parseLong(req.getString("start_time"));
            } catch (NumberFormatException e) {
                return fail("start_time无效");
            }
            while (from < items.size() && pubTime(items.get(from)) >= start) {
                from++;
            }
        }
        int size = data.getIntValue("page_size");
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(from + size, items.size()); i++) {
            JSONObject item = items.get(i);
            int streamId = i / size + 1;
            list.add(item.containsKey("article_ids") ? cardJson(item, streamId) : newsJson(item, streamId));
        }
        JSONObject result = new JSONObject(true);
        result.put("article_cnt", list.size());
        result.put("article_list", list);
        if (req.getBooleanValue("needcatlist")) {
            result.put("channel_list", barChannels(user));
        }
        return ok(result);
    }

    /** Articles (and cards) of a channel, newest first. */
    private static List<JSONObject> channelItems(int channelId, int subId, User user) {
        Set<Integer> hobbyChannels = new HashSet<>();
        for (JSONObject c : objects(data.getJSONArray("channels"))) {
            if (user.hobbies.contains(c.getString("name"))) {
                hobbyChannels.add(c.getIntValue("id"));
            }
        }
        Integer city = subId > 0 ? Integer.valueOf(subId) : cityOf(user);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject a : objects(data.getJSONArray("articles"))) {
            boolean local = a.containsKey("city");
            if ((channelId == 1 && !local)
                    || (channelId == 3 && !local && (hobbyChannels.isEmpty() || hobbyChannels.contains(a.getIntValue("channel"))))
                    || (channelId == 2 && local && city != null && a.getIntValue("city") == city)
                    || (channelId > 3 && a.getIntValue("channel") == channelId)) {
                items.add(a);
            }
        }
        for (JSONObject card : objects(data.getJSONArray("cards"))) {
            if (card.getIntValue("channel") == channelId) {
                items.add(card);
            }
        }
        items.sort((a, b) -> a.getIntValue("age_min") - b.getIntValue("age_min"));
        return items;
    }

    private static Reply userAction(JSONObject req, User user, int act) {
        String link = req.getString("target_link");
        if (isEmpty(link)) {
            return fail("缺少target_link");
        }
        if (act == 3) {
            // A collect report on an article already collected takes it out again.
            if (user.favourites.remove(link) == null) {
                JSONObject extend = req.getJSONObject("extend_json_data");
                JSONObject favourite = new JSONObject(true);
                favourite.put("title", req.getString("target_title"));
                favourite.put("link", link);
                favourite.put("type", req.getIntValue("type"));
                favourite.put("img_list", req.getString("img_list"));
                favourite.put("video_type", req.getIntValue("video_type"));
                favourite.put("pub_source", req.getString("pub_source"));
                favourite.put("channel", req.getString("channel"));
                favourite.put("openlink", req.getString("openlink"));
                favourite.put("favor_time", String.valueOf(System.currentTimeMillis() / 1000));
                favourite.put("extend_json_data", extend);
                if (extend != null && extend.containsKey("tag")) {
                    favourite.put("tag", extend.get("tag"));
                }
                user.favourites.put(link, favourite);
            }
        } else if (act == 4) {
            JSONObject article = articleByLink(link);
            if (article != null) {
                clicks.merge(article.getIntValue("id"), 1, Integer::sum);
            }
        }
        return ok(new JSONObject());
    }

    private static JSONObject locate(String location, User user) {
        JSONArray cities = data.getJSONArray("cities");
        if (!isEmpty(location) && location.contains(",")) {
            double lng = Double.parseDouble(location.split(",")[0]);
            double lat = Double.parseDouble(location.split(",")[1]);
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JSONObject c : objects(cities)) {
                double d = Math.pow(c.getDoubleValue("lat") - lat, 2) + Math.pow(c.getDoubleValue("lng") - lng, 2);
                if (d < best) {
                    best = d;
                    nearest = c;
                }
            }
            return nearest;
        }
        // No position sent: the city chosen before, else the one the address maps to.
        return byId(cities, cityOf(user));
    }

    /** The city the user chose before, else the one the caller's address maps to. */
    private static int cityOf(User user) {
        return user.city != null ? user.city : data.getIntValue("default_city");
    }

    private static JSONArray barChannels(User user) {
        JSONArray list = new JSONArray();
        if (user.channels == null) {
            for (JSONObject c : objects(data.getJSONArray("channels"))) {
                if (c.getIntValue("default") == 1) {
                    list.add(channelJson(c, user));
                }
            }
        } else {
            for (int id : user.channels) {
                list.add(channelJson(byId(data.getJSONArray("channels"), id), user));
            }
        }
        return list;
    }

    private static JSONObject channelJson(JSONObject c, User user) {
        int id = c.getIntValue("id");
        JSONObject city = id == 2 ? byId(data.getJSONArray("cities"), cityOf(user)) : null;
        int subscribers = c.getIntValue("subscribers");
        for (User u : users.values()) {
            if (u.channels == null ? c.getIntValue("default") == 1 : u.channels.contains(id)) {
                subscribers++;
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("name", city != null ? city.getString("city") : c.getString("name"));
        o.put("subid", id == 2 ? (city != null ? city.getIntValue("id") : 0) : -1);
        o.put("type", c.getString("type"));
        o.put("selected", (user.channels == null ? c.getIntValue("default") == 1 : user.channels.contains(id)) ? 1 : 0);
        o.put("editable", c.getIntValue("editable"));
        o.put("group_id", c.getIntValue("group_id"));
        o.put("group_name", c.getString("group_name"));
        o.put("subscribe_num", count(subscribers));
        return o;
    }

    private static long pubTime(JSONObject item) {
        return startSec - item.getLongValue("age_min") * 60;
    }

    private static String link(JSONObject article) {
        return "http://mp.example/s?id=" + article.getIntValue("id");
    }

    private static String openLink(JSONObject article) {
        return "http://sa.example/wxpage/tc.php?url=" + enc(link(article));
    }

    private static List<String> images(JSONObject article) {
        int type = article.getIntValue("type");
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= (type == 0 ? 0 : type == 2 ? 3 : 1); i++) {
            list.add("http://img.example/news/" + article.getIntValue("id") + "_" + i + ".png"
                    + (type == 3 ? "?w=720&h=360" : ""));
        }
        return list;
    }

    private static JSONObject newsJson(JSONObject a, int streamId) {
        int reads = a.getIntValue("read_num") + clicks.getOrDefault(a.getIntValue("id"), 0);
        JSONObject o = new JSONObject(true);
        o.put("title", a.getString("title"));
        o.put("type", a.getIntValue("type"));
        o.put("link", link(a));
        o.put("read_num", reads);
        o.put("account_openid", "gh_" + md5(a.getString("source").getBytes(StandardCharsets.UTF_8)).substring(0, 12));
        o.put("pub_source", a.getString("source"));
        o.put("pub_time", String.valueOf(pubTime(a)));
        o.put("img_list", images(a));
        o.put("appendix", "aid=" + a.getIntValue("id"));
        o.put("video_type", a.getIntValue("video"));
        o.put("stream_id", streamId);
        o.put("summary", a.getString("summary"));
        o.put("openlink", openLink(a));
        o.put("show_read_num", count(reads) + "阅读");
        o.put("open_type", a.getIntValue("open_type"));
        if (a.containsKey("tag")) {
            o.put("tag", a.getJSONObject("tag"));
        }
        return o;
    }

    private static JSONObject cardJson(JSONObject card, int streamId) {
        JSONArray articles = new JSONArray();
        for (Object id : card.getJSONArray("article_ids")) {
            articles.add(newsJson(byId(data.getJSONArray("articles"), (Integer) id), streamId));
        }
        JSONObject subjects = new JSONObject(true);
        subjects.put("more_text", card.getString("more_text"));
        subjects.put("open_type", card.getIntValue("open_type"));
        subjects.put("openlink", card.getString("openlink"));
        subjects.put("subject_tag", card.getString("subject_tag"));
        subjects.put("subject_article_list", articles);
        JSONObject o = new JSONObject(true);
        o.put("title", card.getString("title"));
        o.put("type", 4);
        o.put("link", "http://mp.example/topic?id=" + card.getIntValue("id"));
        o.put("appendix", "cid=" + card.getIntValue("id"));
        o.put("stream_id", streamId);
        o.put("pub_time", String.valueOf(pubTime(card)));
        o.put("subjects", subjects);
        return o;
    }

    private static JSONObject configSection(JSONObject s, boolean banner) {
        JSONObject o = new JSONObject(true);
        o.put("starttime", String.valueOf(startSec + s.getLongValue("from_hours") * 3600));
        o.put("endtime", String.valueOf(startSec + s.getLongValue("to_hours") * 3600));
        o.put("picurl", s.getString("picurl"));
        o.put("type", s.getString("type"));
        String target;
        if (s.containsKey("course")) {
            target = s.getString("course");
        } else if (s.getString("type").equals("1")) {
            target = JSON.toJSONString(newsJson(byId(data.getJSONArray("articles"), s.getIntValue("article")), 1));
        } else {
            target = openLink(byId(data.getJSONArray("articles"), s.getIntValue("article")));
        }
        JSONObject json = new JSONObject();
        json.put("result", target);
        o.put("json", json);
        if (banner) {
            o.put("isclose", false);
        }
        return o;
    }

    private static String decrypt(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    private static Reply ok(Object result) {
        JSONObject o = new JSONObject(true);
        o.put("status", 1);
        o.put("msg", "ok");
        o.put("result", result);
        return json(o);
    }

    private static Reply fail(String msg) {
        JSONObject o = new JSONObject(true);
        o.put("status", 0);
        o.put("msg", msg);
        o.put("result", new JSONObject());
        return json(o);
    }

    // ---------------------------------------------------------------- course API

    private static Reply courseApi(Map<String, String> q) {
        String go = q.get("go");
        JSONArray courses = data.getJSONArray("courses");
        Object result;
        if ("fetchCourseList".equals(go)) {
            int page = q.containsKey("page") ? parseInt(q.get("page")) : 1;
            if (page < 1) {
                return courseReply(1, "page无效", null);
            }
            List<JSONObject> sorted = objects(courses);
            sorted.sort((a, b) -> a.getIntValue("age_days") - b.getIntValue("age_days"));
            int size = data.getIntValue("page_size");
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(page * size, sorted.size()); i++) {
                list.add(courseJson(sorted.get(i)));
            }
            JSONObject o = new JSONObject(true);
            o.put("title", "健康课程");
            o.put("icon_url", "http://img.example/course/list_icon.png?w=96&h=96");
            o.put("list", list);
            result = o;
        } else if ("fetchCourse".equals(go) || "comeIn".equals(go)) {
            JSONObject course = byId(courses, parseInt(q.get("id")));
            if (course == null) {
                return courseReply(1, "课程不存在", null);
            }
            if ("comeIn".equals(go)) {
                learners.merge(course.getIntValue("id"), 1, Integer::sum);
                JSONObject come = new JSONObject();
                come.put("id", course.getIntValue("id"));
                record("comein", come);
            }
            result = courseJson(course);
        } else {
            return courseReply(1, "未知操作：" + go, null);
        }
        return courseReply(0, "ok", result);
    }

    private static Reply courseReply(int status, String message, Object result) {
        JSONObject o = new JSONObject(true);
        o.put("status", status);
        o.put("message", message);
        if (result != null) {
            o.put("result", result);
        }
        return json(o);
    }

    private static JSONObject courseJson(JSONObject c) {
        int id = c.getIntValue("id");
        long created = startSec - c.getLongValue("age_days") * 86400;
        JSONArray articles = new JSONArray();
        for (JSONObject ch : objects(c.getJSONArray("chapters"))) {
            JSONObject a = new JSONObject(true);
            a.put("id", ch.getIntValue("id"));
            a.put("title", ch.getString("title"));
            a.put("url", "http://mp.example/c?id=" + ch.getIntValue("id"));
            a.put("operate_user", c.getString("operate_user"));
            a.put("create_time", created);
            articles.add(a);
        }
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("title", c.getString("title"));
        o.put("url", "http://share.example/wxpage/healthbook_course_share.php?id=" + id);
        o.put("img_url", "http://img.example/course/" + id + "_banner.png?w=720&h=320");
        o.put("icon_url", "http://img.example/course/" + id + "_icon.png?w=160&h=160");
        o.put("is_on", 1);
        o.put("time_to_online", created);
        o.put("operate_user", c.getString("operate_user"));
        o.put("create_time", created);
        o.put("last_modify_time", startSec - c.getLongValue("modified_days") * 86400);
        o.put("p_student_num", c.getIntValue("students") + learners.getOrDefault(id, 0));
        o.put("articles", articles);
        return o;
    }

    // ---------------------------------------------------------------- pages on sa.example

    private static Reply sa(String method, String path, Map<String, String> q, byte[] body) throws Exception {
        JSONArray articles = data.getJSONArray("articles");
        String query = q.getOrDefault("query", "");
        switch (path) {
            case "/sugg": {
                Set<String> words = new LinkedHashSet<>(searchWords);
                words.addAll(data.getJSONArray("hot_words").toJavaList(String.class));
                for (JSONObject a : objects(articles)) {
                    words.add(a.getString("title"));
                }
                for (JSONObject c : objects(data.getJSONArray("courses"))) {
                    words.add(c.getString("title"));
                }
                JSONArray list = new JSONArray();
                for (String word : words) {
                    if (!query.isEmpty() && word.contains(query) && list.size() < 10) {
                        list.add(new JSONObject(true).fluentPut("type", 0).fluentPut("sugg", word));
                    }
                }
                Set<String> accounts = new LinkedHashSet<>();
                for (JSONObject a : objects(articles)) {
                    if (!query.isEmpty() && a.getString("source").contains(query) && accounts.add(a.getString("source"))) {
                        list.add(new JSONObject(true).fluentPut("type", 1).fluentPut("sugg", a.getString("source")));
                    }
                }
                JSONObject o = new JSONObject(true);
                o.put("key", query);
                o.put("data", list);
                return json(o);
            }
            case "/gettiny": {
                String url = q.get("url");
                if (isEmpty(url)) {
                    return new Reply(400, "text/plain; charset=utf-8", "缺少url".getBytes(StandardCharsets.UTF_8));
                }
                if (!tinyLinks.contains(url)) {
                    tinyLinks.add(url);
                    record("tiny", new JSONObject().fluentPut("url", url));
                }
                String tiny = "http://sa.example/t/" + Integer.toString(tinyLinks.indexOf(url) + 1000, 36);
                return new Reply(200, "text/plain; charset=utf-8", tiny.getBytes(StandardCharsets.UTF_8));
            }
            case "/wxpage/healthbook_search.php": {
                searchWords.add(query);
                record("search", new JSONObject().fluentPut("query", query));
                StringBuilder sb = new StringBuilder("<h1>“" + esc(query) + "”的搜索结果</h1><ul>");
                int found = 0;
                for (JSONObject a : objects(articles)) {
                    if (!query.isEmpty() && (a.getString("title").contains(query) || a.getString("summary").contains(query))) {
                        sb.append("<li><a href=\"").append(esc(openLink(a))).append("\">").append(esc(a.getString("title")))
                                .append("</a><p class=\"meta\">").append(esc(a.getString("source"))).append("</p></li>");
                        found++;
                    }
                }
                sb.append("</ul>").append(found == 0 ? "<p>没有找到相关文章</p>" : "");
                return html("搜索 " + query, sb.toString());
            }
            case "/wxpage/search.php": {
                Map<String, Integer> accounts = new LinkedHashMap<>();
                for (JSONObject a : objects(articles)) {
                    if (!query.isEmpty() && a.getString("source").contains(query)) {
                        accounts.merge(a.getString("source"), 1, Integer::sum);
                    }
                }
                StringBuilder sb = new StringBuilder("<h1>公众号：" + esc(query) + "</h1><ul>");
                for (Map.Entry<String, Integer> e : accounts.entrySet()) {
                    sb.append("<li>").append(esc(e.getKey())).append("<p class=\"meta\">").append(e.getValue())
                            .append("篇文章</p></li>");
                }
                sb.append("</ul>").append(accounts.isEmpty() ? "<p>没有找到相关公众号</p>" : "");
                return html("公众号搜索", sb.toString());
            }
            case "/wxpage/all-comments.php":
                return html("全部评论", "<h1>全部评论</h1>" + commentBlock(q.get("sid"), true));
            case "/wxpage/feedback.php":
                if (method.equals("POST")) {
                    Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                    if (isEmpty(form.get("content"))) {
                        return html("意见反馈", "<h1>意见反馈</h1><p>请填写反馈内容</p>" + feedbackForm(q.get("type")));
                    }
                    record("feedback", new JSONObject(new LinkedHashMap<>(form)).fluentPut("type", q.get("type")));
                    return html("意见反馈", "<h1>意见反馈</h1><p>感谢您的反馈，我们会尽快处理。</p>");
                }
                return html("意见反馈", "<h1>意见反馈</h1>" + feedbackForm(q.get("type")));
            case "/wxpage/report-nil.html":
                return html("举报", "<h1>举报</h1><p>该内容已失效，暂时无法举报。</p>");
            case "/wxpage/healthbook_map.json": {
                JSONObject map = new JSONObject(true);
                for (String name : resourceNames()) {
                    String category = name.substring(0, name.indexOf('/'));
                    if (!map.containsKey(category)) {
                        map.put(category, new JSONObject(true));
                    }
                    map.getJSONObject(category).put(name, md5(resource(name)));
                }
                map.put("sep", "/");
                return json(map);
            }
            case "/wxpage/api/health_course.php":
                // the course API as the in-app server's /wxpage/api route asks it here
                return courseApi(q);
            case "/wxpage/tc.php": {
                JSONObject article = articleByLink(q.get("url"));
                return article == null ? notFound() : html(article.getString("title"), articleBody(article, true));
            }
            default:
                if (path.startsWith("/t/")) {
                    int index = Integer.parseInt(path.substring(3), 36) - 1000;
                    if (index < 0 || index >= tinyLinks.size()) {
                        return notFound();
                    }
                    Reply reply = new Reply(302, "text/plain", new byte[0]);
                    reply.location = tinyLinks.get(index);
                    return reply;
                }
                return notFound();
        }
    }

    private static String feedbackForm(String type) {
        return "<form method=\"post\" action=\"/wxpage/feedback.php?type=" + esc(type) + "\">"
                + "<textarea name=\"content\" placeholder=\"请描述您遇到的问题或建议\"></textarea>"
                + "<input name=\"contact\" placeholder=\"联系方式（选填）\"><button type=\"submit\">提交</button></form>";
    }

    private static List<String> resourceNames() {
        Set<String> names = new LinkedHashSet<>(data.getJSONObject("resources").keySet());
        for (File f : FileUtils.listFiles(pack(), null, true)) {
            names.add(pack().toURI().relativize(f.toURI()).getPath());
        }
        return new ArrayList<>(names);
    }

    private static File pack() {
        return new File(System.getProperty("stub.resources", "src/main/assets/resource"));
    }

    private static byte[] resource(String name) throws IOException {
        String text = data.getJSONObject("resources").getString(name);
        return text != null ? text.getBytes(StandardCharsets.UTF_8)
                : FileUtils.readFileToByteArray(new File(pack(), name));
    }

    // ---------------------------------------------------------------- article, chapter and course pages

    private static Reply mpPage(String path, Map<String, String> q) {
        int id = parseInt(q.get("id"));
        if (path.equals("/s")) {
            JSONObject article = byId(data.getJSONArray("articles"), id);
            return article == null ? notFound() : html(article.getString("title"), articleBody(article, false));
        } else if (path.equals("/c")) {
            JSONObject chapter = chapter(id);
            return chapter == null ? notFound() : html(chapter.getString("title"), "<h1>" + esc(chapter.getString("title"))
                    + "</h1><p>" + esc(chapter.getString("text")) + "</p>");
        } else if (path.equals("/topic")) {
            JSONObject card = byId(data.getJSONArray("cards"), id);
            if (card == null) {
                return notFound();
            }
            StringBuilder sb = new StringBuilder("<h1>" + esc(card.getString("title")) + "</h1><ul>");
            for (Object aid : card.getJSONArray("article_ids")) {
                JSONObject a = byId(data.getJSONArray("articles"), (Integer) aid);
                sb.append("<li><a href=\"").append(esc(openLink(a))).append("\">").append(esc(a.getString("title"))).append("</a></li>");
            }
            return html(card.getString("title"), sb.append("</ul>").toString());
        }
        return notFound();
    }

    // The transcoded page carries the marker the app's local server looks for and loads the mapped resources.
    private static String articleBody(JSONObject a, boolean transcoded) {
        int reads = a.getIntValue("read_num") + clicks.getOrDefault(a.getIntValue("id"), 0);
        StringBuilder sb = new StringBuilder();
        if (transcoded) {
            sb.append("<!-- BEGIN_WEI_XIN_TOU_TIAO_END -->");
        }
        sb.append("<h1>").append(esc(a.getString("title"))).append("</h1><p class=\"meta\">").append(esc(a.getString("source")))
                .append(" · ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(pubTime(a) * 1000)))
                .append(" · 阅读 ").append(count(reads)).append("</p><p>").append(esc(a.getString("summary"))).append("</p>");
        if (a.getIntValue("video") == 1) {
            sb.append("<iframe class=\"video_iframe\" data-src=\"http://v.example/iframe/player.html?vid=v")
                    .append(a.getIntValue("id")).append("&video_id=v").append(a.getIntValue("id"))
                    .append("&width=500&height=375&auto=0\" frameborder=\"0\"></iframe>");
        }
        for (String img : images(a)) {
            sb.append(transcoded ? "<img src=\"/wxpage/images/img_default.png\" data-src=\"" : "<img src=\"").append(esc(img)).append("\">");
        }
        if (transcoded) {
            sb.append(commentBlock(md5(link(a).getBytes(StandardCharsets.UTF_8)), false));
        }
        return sb.toString();
    }

    // The comment block that the page script binds (write, all comments, reply), with the article's sid. The
    // all-comments page lists the topic's comments, newest first, a reply marked with the name it answers.
    private static String commentBlock(String sid, boolean all) {
        JSONObject topic = topics.get(sid);
        List<JSONObject> list = topic == null ? new ArrayList<>() : objects(topic.getJSONArray("comments"));
        StringBuilder sb = new StringBuilder("<div id=\"comment\" class=\"comment\" data-sid=\"" + esc(sid)
                + "\"><span class=\"js-write-comment\">写评论</span>");
        if (!all) {
            return sb.append("<span class=\"js-all-comment\">全部评论（").append(list.size()).append("）</span></div>").toString();
        }
        sb.append("<ul>");
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject c = list.get(i);
            JSONObject parent = byId(topic.getJSONArray("comments"), c.getIntValue("reply_id"));
            sb.append("<li class=\"js-reply-comment").append(parent != null ? " reply" : "").append("\" data-topic-id=\"")
                    .append(topic.getLongValue("id")).append("\" data-reply-id=\"").append(c.getIntValue("id"))
                    .append("\" data-nickname=\"").append(esc(c.getString("nickname"))).append("\"><b>")
                    .append(esc(c.getString("nickname"))).append("</b>");
            if (parent != null) {
                sb.append(" 回复 <b>").append(esc(parent.getString("nickname"))).append("</b>");
            }
            sb.append("：").append(esc(c.getString("content"))).append("</li>");
        }
        return sb.append("</ul>").append(list.isEmpty() ? "<p>还没有评论</p>" : "").append("</div>").toString();
    }

    private static String courseBody(JSONObject course) {
        StringBuilder sb = new StringBuilder("<h1>" + esc(course.getString("title")) + "</h1><p class=\"meta\">")
                .append(count(course.getIntValue("students") + learners.getOrDefault(course.getIntValue("id"), 0)))
                .append("人在学习</p><ol>");
        for (JSONObject ch : objects(course.getJSONArray("chapters"))) {
            sb.append("<li><a href=\"http://mp.example/c?id=").append(ch.getIntValue("id")).append("\">")
                    .append(esc(ch.getString("title"))).append("</a></li>");
        }
        return sb.append("</ol>").toString();
    }

    // The reading view of a chapter or article page: its text without scripts or comments.
    private static Reply purePage(String url) {
        if (url != null && url.startsWith("http://mp.example/c?id=")) {
            JSONObject chapter = chapter(parseInt(url.substring("http://mp.example/c?id=".length())));
            if (chapter != null) {
                return page(chapter.getString("title"), "<article><h1>" + esc(chapter.getString("title")) + "</h1><p>"
                        + esc(chapter.getString("text")) + "</p></article>", "");
            }
        }
        JSONObject article = articleByLink(url);
        return article == null ? notFound()
                : page(article.getString("title"), "<article>" + articleBody(article, false) + "</article>", "");
    }

    private static JSONObject chapter(int id) {
        for (JSONObject c : objects(data.getJSONArray("courses"))) {
            JSONObject chapter = byId(c.getJSONArray("chapters"), id);
            if (chapter != null) {
                return chapter;
            }
        }
        return null;
    }

    private static JSONObject articleByLink(String link) {
        for (JSONObject a : objects(data.getJSONArray("articles"))) {
            if (link(a).equals(link)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- update server

    private static Reply update(String path, Map<String, String> q) throws IOException {
        JSONObject u = data.getJSONObject("update");
        String apkName = "healthapp_" + u.getString("appversion") + ".apk";
        if (path.equals("/update_platform/update.php")) {
            if (!"healthapp".equals(q.get("appname"))) {
                return notFound();
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><version>");
            Map<String, String> tags = new LinkedHashMap<>();
            tags.put("versioncode", u.getString("versioncode"));
            tags.put("appversion", u.getString("appversion"));
            tags.put("content", u.getString("content"));
            tags.put("updateurl", "http://updates.example/update_platform/apk/" + apkName);
            tags.put("control", u.getString("control"));
            tags.put("updatetime", new SimpleDateFormat("yyyy-MM-dd").format(new Date(startSec * 1000)));
            // The app reads the size as a whole number (VersionBean.setFileSize: Integer.parseInt): bytes.
            tags.put("filesize", String.valueOf(apk(u).length));
            tags.put("isforceupgrade", u.getString("isforceupgrade"));
            tags.put("is_download_background", u.getString("is_download_background"));
            tags.put("is_no_download_background_channel", u.getString("is_no_download_background_channel"));
            for (Map.Entry<String, String> e : tags.entrySet()) {
                // An empty element would leave the app's parser waiting for text, so empty values are left out.
                if (!isEmpty(e.getValue())) {
                    xml.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
                }
            }
            return new Reply(200, "text/xml; charset=utf-8", xml.append("</version>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/update_platform/apk/" + apkName)) {
            return new Reply(200, "application/vnd.android.package-archive", apk(u));
        }
        return notFound();
    }

    private static byte[] apk(JSONObject u) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("package=com.evrovan.health versionCode=" + u.getString("versioncode") + " versionName="
                    + u.getString("appversion") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- comments service

    // What the comments SDK stand-in asks: an access token for the app's account, a topic per article (source id),
    // its count, and a comment or reply. Errors are the service's codes in "error_code".
    private static Reply comments(String path, Map<String, String> q, byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>(q);
        form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        JSONObject topic = topics.get(form.get("source_id"));
        for (JSONObject t : topics.values()) {
            if (String.valueOf(t.getLongValue("id")).equals(form.get("topic_id"))) {
                topic = t;
            }
        }
        JSONObject o = new JSONObject(true);
        switch (path) {
            case "/account":
                if (isEmpty(form.get("isv_refer_id"))) {
                    return commentError(10204, "account has no user id");
                }
                String token = UUID.randomUUID().toString();
                commenters.put(token, form.getOrDefault("nickname", ""));
                return json(o.fluentPut("access_token", token));
            case "/topic/load":
                if (isEmpty(form.get("source_id"))) {
                    return commentError(10101, "topic has no source id");
                } else if (topic == null) {
                    topic = new JSONObject(true).fluentPut("id", 1000 + topics.size()).fluentPut("comments", new JSONArray());
                    topics.put(form.get("source_id"), topic);
                }
                return json(o.fluentPut("topic_id", topic.getLongValue("id")));
            case "/topic/count":
                return json(o.fluentPut("count", topic == null ? 0 : topic.getJSONArray("comments").size()));
            case "/comment/submit":
                String commenter = commenters.get(form.get("access_token"));
                if (commenter == null) {
                    return commentError(10207, "user is not logged in");
                } else if (topic == null) {
                    return commentError(10101, "topic does not exist");
                } else if (form.getOrDefault("content", "").trim().isEmpty()) {
                    return commentError(10110, "comment has no content");
                }
                JSONObject comment = new JSONObject(true).fluentPut("id", nextCommentId++)
                        .fluentPut("reply_id", parseInt(form.get("reply_id"))).fluentPut("content", form.get("content"))
                        .fluentPut("nickname", commenter);
                topic.getJSONArray("comments").add(comment);
                return json(o.fluentPut("id", comment.getLongValue("id")));
            default:
                return notFound();
        }
    }

    private static Reply commentError(int code, String msg) {
        return json(new JSONObject(true).fluentPut("error_code", code).fluentPut("error_msg", msg));
    }

    // ---------------------------------------------------------------- WeChat sign-in (HTTPS)

    private static Reply wechat(String path, Map<String, String> q) {
        JSONObject o = new JSONObject(true);
        String[] account;
        switch (path) {
            case "/sns/oauth2/access_token": {
                String code = q.get("code");
                // WeChat's API checks appid and secret against the registered app. Here they only
                // have to be non-empty, so any values pass.
                if (isEmpty(q.get("appid"))) {
                    return wxError(40013, "invalid appid");
                } else if (isEmpty(q.get("secret"))) {
                    return wxError(40125, "invalid appsecret");
                } else if (!"authorization_code".equals(q.get("grant_type"))) {
                    return wxError(40002, "invalid grant_type");
                } else if (usedCodes.contains(code)) {
                    return wxError(40163, "code been used");
                }
                account = accountForCode(code);
                if (account == null) {
                    return wxError(40029, "invalid code");
                }
                usedCodes.add(code);
                // Refresh tokens here never lapse, except through reset(). WeChat's expire after a
                // fixed period.
                String refresh = "RT" + UUID.randomUUID().toString().replace("-", "");
                refreshTokens.put(refresh, account);
                o.put("refresh_token", refresh);
                break;
            }
            case "/sns/oauth2/refresh_token":
                // The real refresh call checks the appid against the one the token was issued to.
                // Here any non-empty appid passes. The same refresh token comes back, and each
                // call adds a fresh access token while earlier ones stay valid.
                if (isEmpty(q.get("appid"))) {
                    return wxError(40013, "invalid appid");
                } else if (!"refresh_token".equals(q.get("grant_type"))) {
                    return wxError(40002, "invalid grant_type");
                }
                account = refreshTokens.get(q.get("refresh_token"));
                if (account == null) {
                    return wxError(40030, "invalid refresh_token");
                }
                o.put("refresh_token", q.get("refresh_token"));
                break;
            case "/sns/userinfo":
                // Any lang parameter is ignored and language is always zh_CN, where the real call
                // answers in the language asked for.
                account = accessTokens.get(q.get("access_token"));
                if (account == null) {
                    return wxError(40001, "invalid credential, access_token is invalid or not latest");
                } else if (!account[0].equals(q.get("openid"))) {
                    return wxError(40003, "invalid openid");
                }
                o.put("openid", account[0]);
                o.put("nickname", account[1]);
                // Profile fields are fixed here (sex 0, empty city and province, country CN)
                // rather than taken from the account. The unionid below is derived from the openid
                // alone.
                o.put("sex", 0);
                o.put("language", "zh_CN");
                o.put("city", "");
                o.put("province", "");
                o.put("country", "CN");
                // An account with no head image URL gets a generated img.example address, where
                // WeChat gives an empty headimgurl for a user without one.
                o.put("headimgurl", isEmpty(account[2]) ? "http://img.example/head/" + account[0] + ".png?w=132&h=132" : account[2]);
                o.put("privilege", new JSONArray());
                o.put("unionid", "u" + md5(account[0].getBytes(StandardCharsets.UTF_8)).substring(0, 16));
                return json(o);
            default:
                return notFound();
        }
        // Access tokens are only removed by reset(), so one keeps working after the 7200 seconds
        // reported in expires_in. WeChat's stop working once that time is up.
        String access = "AT" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, account);
        o.put("access_token", access);
        o.put("expires_in", 7200);
        o.put("openid", account[0]);
        // The scope is always snsapi_userinfo, whatever scope the app asked for at sign-in. The
        // real answer gives the scope the user granted.
        o.put("scope", "snsapi_userinfo");
        return json(o);
    }

    // The WeChat SDK stand-in (stubs/java) issues the codes and knows their accounts; alone, a code reads "<openid>.<nonce>".
    private static String[] accountForCode(String code) {
        if (isEmpty(code)) {
            return null;
        }
        try {
            Class<?> sdk = Class.forName("com.tencent.mm.sdk.openapi.WXAPIFactory", true, StubServer.class.getClassLoader());
            return (String[]) sdk.getMethod("accountForCode", String.class).invoke(null, code);
        } catch (ReflectiveOperationException | LinkageError e) {
            return code.contains(".") ? new String[]{code.substring(0, code.indexOf('.')), "微信用户", ""} : null;
        }
    }

    private static Reply wxError(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("errcode", code);
        o.put("errmsg", msg);
        return json(o);
    }

    // ---------------------------------------------------------------- helpers

    private static void record(String kind, JSONObject o) {
        recorded.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject byId(JSONArray array, int id) {
        for (JSONObject o : objects(array)) {
            if (o.getIntValue("id") == id) {
                return o;
            }
        }
        return null;
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8",
                JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        return page(title, body, "<link rel=\"stylesheet\" href=\"/wxpage/css/article.css\"><script src=\"/wxpage/js/article.js\"></script>");
    }

    private static Reply page(String title, String body, String head) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title>" + head + "</head><body>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/html; charset=utf-8", "<html><body><p>页面不存在</p></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String count(int n) {
        return n < 10000 ? String.valueOf(n) : String.format("%.1f万", n / 10000.0);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid-colour RGB PNG of w x h. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", idat.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
        d.writeInt(body.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        d.write(name);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }
}
