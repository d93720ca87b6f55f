package cn.xiaoneng.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static cn.xiaoneng.stubs.ImStub.object;

/**
 * Stand-in for the SDK's HTTP back end (server list, account center, settings, trails, goods,
 * files, conversation storage, templates and groups) on 127.0.0.1, built on the JDK's HttpServer.
 * It answers from its own state: ids and tokens it issued, what was posted to it, the IM stub's
 * conversations, and the data file stubs/stub-data.json. Requests whose "action" parameter should
 * carry a token get 401 unless the token is one it issued.
 */
public class HttpStub {

    private final HttpServer server;
    /** What the data file holds; a test may change what the stub serves. */
    public final JSONObject data;
    private final ImStub im;
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, String> ntids = new ConcurrentHashMap<>();
    private final Set<String> tokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Every request line the stub served ("GET /path?query"), in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The "param" JSON of each leave message, in order. */
    public final List<JSONObject> leaveMessages = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The "param" JSON of each trail, in order. */
    public final List<JSONObject> trails = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Uploaded files by id, each with "path", "filename" and "bytes" (a byte[]). */
    public final Map<String, Map<String, Object>> uploads = new ConcurrentHashMap<>();

    public HttpStub(int port, Path dataFile, ImStub im) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile), "UTF-8"));
        this.im = im;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Issues a token as the account center does, e.g. for an agent's app to log in with. */
    public String issueToken() {
        String token = "tok-" + UUID.randomUUID();
        tokens.add(token);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> params = parseForm(query);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        try {
            if (type != null && type.startsWith("multipart/form-data")) {
                Object answer = upload(path, type, body);
                respond(exchange, answer == null ? 404 : 200, answer);
            } else {
                params.putAll(parseForm(new String(body, "UTF-8")));
                Object answer = route(path, params);
                respond(exchange, answer == null ? 404 : 200, answer);
            }
        } catch (SecurityException e) {
            respond(exchange, 401, object("success", false, "code", 401, "message", "bad token"));
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, object("success", false, "code", 500, "message", String.valueOf(e)));
        }
    }

    private Object route(String path, Map<String, String> p) throws JSONException {
        Matcher m;
        if ((m = match("/api/gate/(visitant|kf)/([^/]+)", path)) != null) {
            return serverList(m.group(1).equals("kf"));
        }
        if (path.equals("/guest/ntid")) {
            JSONObject param = new JSONObject(p.get("param"));
            String key = param.optString("siteid") + "/" + param.optString("loginid");
            String ntid = ntids.get(key);
            if (ntid == null) {
                ntid = "guest" + counter.incrementAndGet();
                ntids.put(key, ntid);
            }
            return object("success", true, "data", object("ntid", ntid,
                    "username", param.optString("username", param.optString("loginid"))));
        }
        if (path.equals("/guest/token")) {
            return object("success", true, "data", object("token", issueToken(), "expiretime", 0));
        }
        if (path.equals("/enterprises/configs/source")) {
            return object("success", true, "data", data.getJSONArray("usersource"));
        }
        if (match("/webChat/([^/]+)/sdk", path) != null) {
            checkToken(p);
            return data.getJSONObject("chatSettings");
        }
        if (match("/summary/([^/]+)/entire", path) != null) {
            checkToken(p);
            return ok(data.getJSONArray("summaries"));
        }
        if (match("/summary/([^/]+)/node", path) != null) {
            checkToken(p);
            JSONArray summaries = data.getJSONArray("summaries");
            for (int i = 0; i < summaries.length(); i++) {
                if (summaries.getJSONObject(i).optString("summaryid").equals(p.get("summaryid"))) {
                    JSONArray children = summaries.getJSONObject(i).optJSONArray("children");
                    return ok(children == null ? new JSONArray() : children);
                }
            }
            return ok(new JSONArray());
        }
        if (match("/fastResponse/([^/]+)", path) != null) {
            checkToken(p);
            // templateid asks for a template's groups, userid for a user's, neither for the site's
            JSONArray groups = data.getJSONArray("fastResponses");
            JSONArray matching = new JSONArray();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                if (group.optString("templateid").equals(p.getOrDefault("templateid", ""))
                        && group.optString("userid").equals(p.getOrDefault("userid", ""))) {
                    matching.put(group);
                }
            }
            return ok(matching);
        }
        if (match("/evs/([^/]+)/storage/fastQuestion", path) != null) {
            return object("success", true, "etype", p.get("etype"), "templateid", p.get("templateid"),
                    "data", data.getJSONArray("fastQuestion"));
        }
        if (match("/leaveMsg/addLeaveMsg/([^/]+)", path) != null) {
            leaveMessages.add(new JSONObject(p.get("param")));
            return object("success", true, "code", 200);
        }
        if (match("/function/toolbar/([^/]+)", path) != null) {
            checkToken(p);
            return ok(data.getJSONArray("toolbar"));
        }
        if (match("/evaluation/([^/]+)(/[^/]+)?", path) != null) {
            checkToken(p);
            return object("success", true, "code", 200, "data", data.getJSONObject("evaluation"));
        }
        if (match("/enterprises/([^/]+)/collector", path) != null) {
            return data.getJSONObject("trailCollector");
        }
        if (match("/enterprises/([^/]+)/collector/handler", path) != null) {
            trails.add(new JSONObject(p.get("param")));
            return object("success", true);
        }
        if ((m = match("/enterprises/([^/]+)/navigations/Product/([^/]+)", path)) != null) {
            checkToken(p);
            return data.getJSONObject("goods").optJSONObject(m.group(2));
        }
        if (match("/evs/([^/]+)/storage/conversationstorage", path) != null) {
            checkToken(p);
            return "gcc".equals(p.get("a")) ? conversationIds(p) : conversationMessages(p);
        }
        if (match("/evs/([^/]+)/template", path) != null) {
            return data.getJSONArray("templates");
        }
        if (match("/evs/([^/]+)/groups", path) != null) {
            JSONArray groups = new JSONArray();
            JSONArray all = data.getJSONArray("groups");
            for (int i = 0; i < all.length(); i++) {
                JSONObject group = all.getJSONObject(i);
                groups.put(object("groupId", group.get("groupId"), "groupName", group.get("groupName"),
                        "createdAt", group.get("createdAt"), "children", group.opt("children")));
            }
            return object("code", 200, "data", object("groups", groups));
        }
        if ((m = match("/evs/([^/]+)/groups/([^/]+)", path)) != null) {
            JSONArray all = data.getJSONArray("groups");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("groupId").equals(m.group(2))) {
                    return object("code", 200, "data", all.getJSONObject(i));
                }
            }
            return object("code", 404);
        }
        if (path.equals("/magicbox/index")) {
            return "<html><body>" + p + "</body></html>";
        }
        return null;
    }

    private JSONObject serverList(boolean agent) throws JSONException {
        String base = baseUrl();
        JSONObject http = object("httpServer", base);
        JSONObject addresses = new JSONObject();
        String[] names = agent
                ? new String[]{"NPantherServer", "NClientInitServer", "NDolphinServer", "NAccountServer", "NRegionServer",
                "NApiGatewayServer", "NStorageProvider", "KFServer", "NSettingServer", "NFileServer", "NImstatusServer",
                "NSkyEyeServer"}
                : new String[]{"NDolphinServer", "NMagicServer", "NImstatusServer", "NTAccountCenter-Visitant",
                "NSettingServer", "NSkyEyeServer", "NFileServer"};
        for (String name : names) {
            addresses.put(name, http);
        }
        addresses.put("NPigeonServer", object("httpServer", base, "socketServer", im.brokerUrl() + ";ws://unused"));
        return object("serverAddr", addresses, "serverTime", System.currentTimeMillis(),
                "productInfo", object("NPanther", "1", "NPigeon", "1", "NSkyEye", "1", "NDolphin", "1"),
                "commonConfig", object("TrailEnabled", "1", "TrailEventLevel", "1", "MessageNotificationMode", "0"));
    }

    private JSONObject conversationIds(Map<String, String> p) throws JSONException {
        int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : Integer.MAX_VALUE;
        JSONArray ids = new JSONArray();
        for (ImStub.Conversation c : im.conversations()) {
            if (c.user.equals(p.get("customerid")) && ids.length() < count) {
                ids.put(c.converid);
            }
        }
        return object("success", true, "converids", ids);
    }

    private JSONArray conversationMessages(Map<String, String> p) {
        ImStub.Conversation conversation = im.conversation(p.get("converid"));
        List<JSONObject> messages = conversation == null ? new ArrayList<JSONObject>()
                : new ArrayList<>(conversation.messages);
        if ("1".equals(p.get("order"))) {
            Collections.reverse(messages);
        }
        int perPage = Integer.parseInt(p.getOrDefault("per_page", "20"));
        int from = Math.max(Integer.parseInt(p.getOrDefault("page", "1")) - 1, 0) * perPage;
        return new JSONArray(messages.subList(Math.min(from, messages.size()), Math.min(from + perPage, messages.size())));
    }

    private Object upload(String path, String contentType, byte[] body) throws IOException {
        if (!path.startsWith("/file/")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, "ISO-8859-1");
        Map<String, Object> stored = new LinkedHashMap<>();
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                stored.put("filename", filename.group(1));
                stored.put("bytes", value.getBytes("ISO-8859-1"));
            } else if (name.find()) {
                stored.put(name.group(1), value);
            }
        }
        if (!stored.containsKey("bytes")) {
            return null;
        }
        String id = "f" + counter.incrementAndGet();
        stored.put("kind", path);
        uploads.put(id, stored);
        String url = baseUrl() + "/files/" + id;
        return object("success", true, "id", id, "url", url, "sourceurl", url,
                "size", ((byte[]) stored.get("bytes")).length);
    }

    private void checkToken(Map<String, String> p) {
        if (!tokens.contains(p.get("action"))) {
            throw new SecurityException("unknown token");
        }
    }

    private static JSONObject ok(JSONArray data) {
        return object("success", true, "code", 200, "data", data);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, Object answer) throws IOException {
        byte[] bytes = String.valueOf(answer == null ? "" : answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/html; charset=UTF-8"
                : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
