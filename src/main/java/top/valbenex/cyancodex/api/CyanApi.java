/*
 * Wraps the CyanCodex HTTP API for the mod. Each public call builds a request through openApi,
 * which reads the base address and key from CyanConfig at call time. It sends the request with
 * send and maps the envelope's data field into a small result type. send blocks the calling thread
 * until a response or timeout arrives. It turns network errors, unparsable bodies and envelopes
 * whose ok is not true into a failed Result with a display message instead of throwing. obj builds
 * the argument objects passed to generate.
 */
package top.valbenex.cyancodex.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import top.valbenex.cyancodex.CyanLog;
import top.valbenex.cyancodex.config.CyanConfig;

/**
 * CyanCodex OpenAPI 客户端（供 Fabric 模组调用）。
 * 接口：<base>/api/commands、/api/v1/gen/*、/api/v1/ai/chat、/api/v1/me
 * 鉴权：HTTP 头 X-API-Key（卡密以 cyx_ 开头）。
 * 使用 java.net.http.HttpClient。
 */
public final class CyanApi {
    /**
     * One Gson and one HttpClient serve all calls. The client has a 10-second connect timeout and
     * follows redirects except from HTTPS to HTTP.
     */
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private CyanApi() {}

    /**
     * Outcome of a call. When ok is true, data holds the value and error is null. When ok is
     * false, data is null and error is a user-facing message.
     */
    public static final class Result<T> {
        public final boolean ok;
        public final T data;
        public final String error;

        Result(boolean ok, T data, String error) {
            this.ok = ok; this.data = data; this.error = error;
        }

        public static <T> Result<T> ok(T data) { return new Result<>(true, data, null); }
        public static <T> Result<T> fail(String error) { return new Result<>(false, null, error); }
    }

    /** 单条命令。 */
    public static final class CommandItem {
        public long id;
        /**
         * String fields start empty and are filled by optStr, which yields an empty string for
         * missing or JSON-null keys, so they stay non-null after parsing.
         */
        public String title = "";
        public String description = "";
        public String command = "";
        public String category = "";
        public String author = "";
        /**
         * likes and views come from like_count and view_count, read as long and narrowed to int.
         */
        public int likes;
        public int views;

        /** 用于显示的标题（无名命令回退到命令文本）。 */
        public String displayTitle() {
            return title.isBlank() ? command : title;
        }
    }

    /** 命令检索分页结果。 */
    public static final class CommandPage {
        public final List<CommandItem> list = new ArrayList<>();
        /**
         * total is read from the response's total field and stays 0 when that field is absent;
         * list holds only the entries of the requested page.
         */
        public int total;
    }

    /** 命令生成结果：生成的指令串（可有多条）。 */
    public static final class GenResult {
        public final List<String> commands = new ArrayList<>();
        public String error;
    }

    /**
     * Read on every request, so a changed apiBase takes effect on the next call without a restart.
     */
    private static String base() {
        return CyanConfig.get().apiBase;
    }

    /** 构造带鉴权头的请求，统一 Accept/UA。 */
    private static HttpRequest.Builder openApi(String pathAndQuery) {
        // The path is appended to the base as plain text; CyanConfig.load strips trailing slashes
        // from the base, so a path starting with a slash gives exactly one. The 25-second timeout
        // covers the whole request, separate from the client's connect timeout.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + pathAndQuery))
                .timeout(Duration.ofSeconds(25))
                .header("Accept", "application/json")
                .header("User-Agent", "CyanCodex-Fabric/1.0");
        String key = CyanConfig.get().apiKey;
        // No key header is sent when the key is null or blank, so the request goes out without
        // authentication. The key is trimmed so surrounding spaces are not sent.
        if (key != null && !key.isBlank()) {
            b.header("X-API-Key", key.trim());
        }
        return b;
    }

    /** 同步发送并解析通用 {ok,data,error} 信封；成功时返回整个响应对象。 */
    private static Result<JsonObject> send(HttpRequest req) {
        try {
            // The HTTP status is not checked on its own: a 4xx or 5xx response with a JSON body is
            // judged by its ok field like any other.
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            String body = resp.body() == null ? "" : resp.body();
            JsonObject obj;
            try {
                JsonElement el = JsonParser.parseString(body);
                // Valid JSON that is not an object, such as an array, becomes an empty object and
                // then fails the ok check below with the status-code message.
                obj = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                // A body that is not JSON, such as an HTML error page with status 502, yields a
                // message carrying that status code.
                return Result.fail("服务器返回异常（HTTP " + resp.statusCode() + "）");
            }
            // ok must be present and true; a missing ok counts as failure.
            boolean ok = obj.has("ok") && obj.get("ok").getAsBoolean();
            if (!ok) {
                // The server's own error text is preferred; otherwise the message carries the
                // status code.
                String err = obj.has("error") ? obj.get("error").getAsString() : "请求失败（HTTP " + resp.statusCode() + "）";
                return Result.fail(err);
            }
            return Result.ok(obj);
        } catch (Exception e) {
            CyanLog.LOGGER.warn("[CyanCodex] 请求失败 {}：{}", req.uri(), e.toString());
            return Result.fail("无法连接 CyanCodex 服务器，请检查网络或接口地址");
        }
    }

    // ====================== 命令检索 ======================

    /** 公开命令列表（含关键词检索）。 */
    public static Result<CommandPage> commands(String query, int page, int size) {
        // Example: commands("tp", 2, 20) requests /api/commands?page=2&size=20&q=tp. A null or
        // blank query leaves q off, and a query is trimmed and URL-encoded, so spaces become plus
        // signs.
        StringBuilder q = new StringBuilder("/api/commands?page=").append(page).append("&size=").append(size);
        if (query != null && !query.isBlank()) {
            q.append("&q=").append(URLEncoder.encode(query.trim(), StandardCharsets.UTF_8));
        }
        Result<JsonObject> r = send(openApi(q.toString()).GET().build());
        if (!r.ok) return Result.fail(r.error);

        CommandPage out = new CommandPage();
        // getAsJsonObject returns null when data is absent; in that case an empty page with total
        // 0 is still returned as success.
        JsonObject data = r.data.getAsJsonObject("data");
        if (data != null) {
            if (data.has("total")) out.total = data.get("total").getAsInt();
            JsonArray list = data.has("list") ? data.getAsJsonArray("list") : new JsonArray();
            for (JsonElement el : list) {
                // Non-object entries in list are skipped rather than failing the whole page.
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                CommandItem c = new CommandItem();
                c.id = optLong(o, "id");
                c.title = optStr(o, "title");
                c.description = optStr(o, "description");
                c.command = optStr(o, "command");
                c.category = optStr(o, "category");
                c.author = optStr(o, "author");
                c.likes = (int) optLong(o, "like_count");
                c.views = (int) optLong(o, "view_count");
                out.list.add(c);
            }
        }
        return Result.ok(out);
    }

    // ====================== 命令生成（gen） ======================

    /** 通用生成调用：POST /api/v1/gen/&lt;type&gt;。 */
    public static Result<GenResult> generate(String type, JsonObject args, String edition) {
        // args is deep-copied so that adding edition does not change the caller's object; edition
        // defaults to java when null.
        JsonObject body = args == null ? new JsonObject() : args.deepCopy();
        body.addProperty("edition", edition == null ? "java" : edition);
        // type is appended to the path without encoding.
        HttpRequest req = openApi("/api/v1/gen/" + type)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
        Result<JsonObject> r = send(req);
        GenResult out = new GenResult();
        if (!r.ok) {
            out.error = r.error;
            return Result.fail(r.error);
        }
        JsonObject data = r.data.getAsJsonObject("data");
        if (data != null && data.has("commands")) {
            // Each element of commands is read as a string. A missing data or commands key gives a
            // successful result with an empty list.
            for (JsonElement el : data.getAsJsonArray("commands")) {
                out.commands.add(el.getAsString());
            }
        }
        return Result.ok(out);
    }

    // ====================== AI 对话 ======================

    /** AI 对话：POST /api/v1/ai/chat，messages 为消息数组。 */
    public static Result<String> aiChat(JsonArray messages) {
        JsonObject body = new JsonObject();
        // messages is added to the body as passed, not copied, and edition is fixed to java.
        body.add("messages", messages);
        body.addProperty("edition", "java");
        HttpRequest req = openApi("/api/v1/ai/chat")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
        Result<JsonObject> r = send(req);
        if (!r.ok) return Result.fail(r.error);
        JsonObject data = r.data.getAsJsonObject("data");
        String content = data != null && data.has("content") ? data.get("content").getAsString() : "";
        // A successful envelope whose content is missing or blank is still reported as a failure.
        if (content.isBlank()) return Result.fail("AI 没有返回内容，请稍后再试");
        return Result.ok(content);
    }

    // ====================== 卡密额度（OpenAPI v1） ======================

    /** 刷新卡密额度，返回展示用文本，例如「今日剩余 17 / 20」。 */
    public static Result<String> keyQuota() {
        Result<JsonObject> r = send(openApi("/api/v1/me").GET().build());
        if (!r.ok) return Result.fail(r.error);
        JsonObject data = r.data.getAsJsonObject("data");
        // Example: used 3 and limit 20 gives 17 remaining of 20. Math.max keeps the remaining
        // count at 0 when used exceeds limit, and missing fields count as 0.
        if (data != null && data.has("quota")) {
            JsonObject quota = data.getAsJsonObject("quota");
            long used = quota.has("used") ? quota.get("used").getAsLong() : 0L;
            long limit = quota.has("limit") ? quota.get("limit").getAsLong() : 0L;
            return Result.ok("今日剩余 " + Math.max(0, limit - used) + " / " + limit);
        }
        // Without a quota field the call still succeeds, returning a plain connected message.
        return Result.ok("已连接");
    }

    // ====================== JSON 工具 ======================

    private static String optStr(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Any conversion error, such as a non-numeric string, yields 0 instead of failing the whole
     * parse.
     */
    private static long optLong(JsonObject o, String k) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** 构造 JsonObject：obj("block","stone","x",1)；null 值会被跳过。 */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        // Arguments are read as key, value pairs, and a trailing key without a value is ignored.
        // Example: obj("block","stone","x",1,"y",null) gives an object with block set to stone and
        // x set to 1.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = String.valueOf(kv[i]);
            Object v = kv[i + 1];
            if (v == null) continue;
            // Numbers and booleans keep their JSON types; every other value is stored as its
            // String.valueOf text.
            if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, String.valueOf(v));
        }
        return o;
    }
}
