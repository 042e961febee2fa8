package cyancodex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CyanCodex 服务器的替身（真服务器在这里连不上），只有模组调用的接口，只听 127.0.0.1。
 * 启动：CyanServer <端口>。回答都是 {ok,data} 或 {ok:false,error} 信封。
 * 登录的替身：/api/v1/ 下任何 cyx_ 开头的 X-API-Key 都算有效；每个卡密每天 20 次生成/AI。
 * AI 的替身：不跑模型，按提问回一行 # 注释和一条 say；上游限流的替身：同一卡密一秒内只答一次。
 */
public final class CyanServer {
    static final int DAILY_LIMIT = 20;
    private static final JsonArray COMMANDS = JsonParser.parseReader(new InputStreamReader(
            CyanServer.class.getResourceAsStream("commands.json"), StandardCharsets.UTF_8)).getAsJsonArray();

    private final Map<String, Integer> used = new ConcurrentHashMap<>();   // "日期 卡密" → 今日次数
    private final Map<String, Long> lastChat = new ConcurrentHashMap<>(); // 卡密 → 上次 AI 对话时间

    /** 请求有误：回 ok:false。 */
    static final class ApiError extends RuntimeException {
        ApiError(String message) {
            super(message);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("CyanCodex 服务器替身：http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new CyanServer()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        int status = 200;
        try {
            out.add("data", route(ex));
            out.addProperty("ok", true);
        } catch (RuntimeException e) {
            status = 400;
            out.addProperty("ok", false);
            out.addProperty("error", e instanceof ApiError ? e.getMessage() : "请求有误：" + e.getMessage());
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JsonElement route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/commands")) return commands(query(ex.getRequestURI().getRawQuery()));
        if (!path.startsWith("/api/v1/")) throw new ApiError("没有这个接口：" + path);
        String key = ex.getRequestHeaders().getFirst("X-API-Key");
        if (key == null || !key.startsWith("cyx_")) throw new ApiError("API 密钥缺失或无效（X-API-Key，cyx_ 开头）");
        String today = LocalDate.now() + " " + key;
        JsonObject data = new JsonObject();
        if (path.equals("/api/v1/me")) {
            JsonObject quota = new JsonObject();
            quota.addProperty("used", used.getOrDefault(today, 0));
            quota.addProperty("limit", DAILY_LIMIT);
            data.add("quota", quota);
            return data;
        }
        if (!path.equals("/api/v1/ai/chat") && !path.startsWith("/api/v1/gen/")) throw new ApiError("没有这个接口：" + path);
        if (used.getOrDefault(today, 0) >= DAILY_LIMIT) throw new ApiError("今日额度已用完（每天 " + DAILY_LIMIT + " 次）");
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (path.equals("/api/v1/ai/chat")) {
            data.addProperty("content", chat(key, array(body, "messages")));
        } else {
            JsonArray commands = new JsonArray();
            generate(path.substring("/api/v1/gen/".length()), body).forEach(commands::add);
            data.add("commands", commands);
        }
        used.merge(today, 1, Integer::sum);
        return data;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** 公开命令：q 在标题、说明、命令、分类里找（不分大小写），再取第 page 屏。 */
    private static JsonObject commands(Map<String, String> q) {
        String keyword = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "20")));
        JsonArray hits = new JsonArray();
        for (JsonElement el : COMMANDS) {
            JsonObject c = el.getAsJsonObject();
            String text = String.join("\n", str(c, "title"), str(c, "description"), str(c, "command"), str(c, "category"));
            if (text.toLowerCase(Locale.ROOT).contains(keyword)) hits.add(c);
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) list.add(hits.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("total", hits.size());
        data.add("list", list);
        return data;
    }

    /** AI 的替身：回答最后一个提问，注明第几轮（此前回答数 + 1）。 */
    private String chat(String key, JsonArray messages) {
        long now = System.currentTimeMillis();
        Long last = lastChat.put(key, now);
        if (last != null && now - last < 1000) throw new ApiError("上游 AI 限流，请稍后再试");
        String question = "";
        int round = 1;
        for (JsonElement el : messages) {
            JsonObject m = el.getAsJsonObject();
            if (str(m, "role").equals("assistant")) round++;
            else question = str(m, "content");
        }
        if (question.isBlank()) throw new ApiError("缺少提问（messages）");
        return "# 第 " + round + " 轮：" + question + "\n/say " + question;
    }

    /** 按 MainScreen 发来的参数算出 Java 版指令。 */
    static List<String> generate(String type, JsonObject b) {
        List<String> out = new ArrayList<>();
        switch (type) {
            case "scroller" -> {
                String text = need(b, "text");
                if (str(b, "mode").equals("banner")) out.add("title @a title " + text(text, str(b, "color")));
                else for (int i = 0; i < text.length(); i++) {
                    out.add("title @a actionbar " + text(text.substring(i) + text.substring(0, i), str(b, "color")));
                }
            }
            case "scoreboard" -> {
                String objective = need(b, "objective");
                out.add("scoreboard objectives add " + objective + " dummy " + text(str(b, "displayName"), ""));
                if (str(b, "mode").equals("tdisplay")) {
                    for (JsonElement el : array(b, "tlines")) {
                        JsonObject line = el.getAsJsonObject();
                        JsonObject score = new JsonObject();
                        score.addProperty("name", "@s");
                        score.addProperty("objective", str(line, "objective"));
                        JsonObject scoreText = new JsonObject();
                        scoreText.add("score", score);
                        JsonArray parts = new JsonArray();
                        parts.add(text(str(line, "prefix"), ""));
                        parts.add(scoreText);
                        parts.add(text(str(line, "suffix"), ""));
                        out.add("title @a " + str(b, "tpos") + " " + parts);
                    }
                } else {
                    out.add("scoreboard objectives setdisplay " + str(b, "slot") + " " + objective);
                    for (JsonElement el : array(b, "entries")) {
                        JsonObject e = el.getAsJsonObject();
                        out.add("scoreboard players set " + str(e, "player") + " " + objective + " " + str(e, "value"));
                    }
                }
            }
            case "enumerate" -> {
                int max = b.has("maxCount") ? b.get("maxCount").getAsInt() : 100;
                List<String> combos = List.of(need(b, "template"));
                JsonObject vars = b.has("variables") ? b.getAsJsonObject("variables") : new JsonObject();
                for (Map.Entry<String, JsonElement> v : vars.entrySet()) {
                    List<String> next = new ArrayList<>();
                    for (String c : combos) {
                        for (JsonElement value : v.getValue().getAsJsonArray()) {
                            if (next.size() < max) next.add(c.replace("{" + v.getKey() + "}", value.getAsString()));
                        }
                    }
                    combos = next;
                }
                out.addAll(combos.subList(0, Math.min(max, combos.size())));
            }
            case "music" -> {
                List<JsonObject> events = new ArrayList<>();
                array(b, "events").forEach(el -> events.add(el.getAsJsonObject()));
                if (events.isEmpty()) throw new ApiError("缺少音符（events）");
                events.sort(Comparator.comparingInt(e -> e.get("tick").getAsInt()));
                for (JsonObject e : events) {
                    out.add(String.format(Locale.ROOT, "playsound minecraft:block.note_block.%s record @a ~ ~ ~ 1 %.3f",
                            str(e, "instrument"), Math.pow(2, (e.get("note").getAsInt() - 12) / 12.0)));
                }
            }
            case "titleraw" -> {
                JsonArray parts = new JsonArray();
                for (JsonElement el : array(b, "segments")) {
                    JsonObject seg = el.getAsJsonObject();
                    JsonObject part = new JsonObject();
                    if (str(seg, "kind").equals("selector")) part.addProperty("selector", str(seg, "selector"));
                    else part.addProperty("text", str(seg, "text"));
                    parts.add(part);
                }
                if (parts.isEmpty()) throw new ApiError("缺少文字段（segments）");
                out.add("title " + str(b, "target") + " " + str(b, "pos") + " " + parts);
            }
            default -> throw new ApiError("没有这种生成器：" + type);
        }
        return out;
    }

    /** JSON 文本组件，颜色可空。 */
    private static JsonObject text(String text, String color) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        if (!color.isEmpty()) o.addProperty("color", color);
        return o;
    }

    private static String need(JsonObject o, String k) {
        String v = str(o, k);
        if (v.isBlank()) throw new ApiError("缺少 " + k);
        return v;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static JsonArray array(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
}
