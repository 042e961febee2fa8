/*
 * Keeps a single mutable settings instance, read from and written back to cyancodex.json in the
 * Fabric config directory as pretty-printed JSON. load replaces the instance with the parsed file
 * and repairs missing or blank fields, so it must run before get returns saved values. remember
 * and toggleFavorite change the lists and save at once.
 */
package top.valbenex.cyancodex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import top.valbenex.cyancodex.CyanLog;

/**
 * 模组配置：服务器接口地址、卡密、收藏、历史、上次填写参数。
 * 落盘位置：config/cyancodex.json
 */
public final class CyanConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final String DEFAULT_API = "https://app.service.example";

    /**
     * Starts as defaults, so get returns an instance even before load runs; load may replace it.
     */
    private static CyanConfig INSTANCE = new CyanConfig();

    /** CyanCodex 服务器接口地址，自动去除末尾斜杠。 */
    public String apiBase = DEFAULT_API;
    /** 用户 OpenAPI 卡密（cyx_ 开头），请求时作为 X-API-Key 发送。 */
    public String apiKey = "";
    /** 收藏命令串。 */
    public List<String> favorites = new ArrayList<>();
    /** 最近使用的命令串（最新在前）。 */
    public List<String> history = new ArrayList<>();
    /** 各生成功能上次填写的参数。 */
    public Map<String, String> lastArgs = new LinkedHashMap<>();

    public static CyanConfig get() {
        return INSTANCE;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("cyancodex.json");
    }

    public static void load() {
        Path p = file();
        try {
            if (Files.exists(p)) {
                String json = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                CyanConfig loaded = GSON.fromJson(json, CyanConfig.class);
                // A null parse result, as for an empty file, keeps the current instance. Read or
                // parse errors are logged and the defaults stay.
                if (loaded != null) INSTANCE = loaded;
            }
        } catch (Exception e) {
            CyanLog.LOGGER.warn("[CyanCodex] 读取配置失败，使用默认配置：{}", e.toString());
        }
        if (INSTANCE.apiBase == null || INSTANCE.apiBase.isBlank()) INSTANCE.apiBase = DEFAULT_API;
        // 统一去掉末尾斜杠，免得拼路径时出现双斜杠
        INSTANCE.apiBase = INSTANCE.apiBase.replaceAll("/+$", "");
        // A file that sets these fields to null would leave them null, so they are rebuilt empty
        // here.
        if (INSTANCE.favorites == null) INSTANCE.favorites = new ArrayList<>();
        if (INSTANCE.history == null) INSTANCE.history = new ArrayList<>();
        if (INSTANCE.lastArgs == null) INSTANCE.lastArgs = new LinkedHashMap<>();
    }

    public static void save() {
        try {
            Files.createDirectories(file().getParent());
            // Writes the whole instance on each call, overwriting the file; failures are only
            // logged.
            Files.write(file(), GSON.toJson(INSTANCE).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CyanLog.LOGGER.warn("[CyanCodex] 保存配置失败：{}", e.toString());
        }
    }

    /** 是否已填写可用卡密（cyx_ 前缀）。 */
    public boolean hasKey() {
        return apiKey != null && apiKey.startsWith("cyx_");
    }

    /** 记入历史（去重，最新在前，最多 100 条）。 */
    public void remember(String command) {
        if (command == null || command.isBlank()) return;
        // Removing any existing copy first keeps entries unique, so reusing a command moves it to
        // the front.
        history.remove(command);
        history.add(0, command);
        while (history.size() > 100) history.remove(history.size() - 1);
        save();
    }

    /**
     * Adds the command at the front, or removes it if already present. Returns true when it was
     * added, and saves in both cases.
     */
    public boolean toggleFavorite(String command) {
        boolean added;
        if (favorites.contains(command)) {
            favorites.remove(command);
            added = false;
        } else {
            favorites.add(0, command);
            added = true;
        }
        save();
        return added;
    }
}
