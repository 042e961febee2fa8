package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import net.fabricmc.api.ClientModInitializer;

/** 替身：Fabric Loader。游戏目录即工作目录；按类路径上的 fabric.mod.json 启动模组。 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** 游戏目录下的 config 文件夹。 */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    /** 读取每个 fabric.mod.json，创建其 client 入口类并调用 onInitializeClient()。 */
    public void initializeClientMods() throws Exception {
        Enumeration<URL> mods = getClass().getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader in = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                // Only plain class-name strings work here; Fabric also accepts objects with value
                // and adapter, and Class::member references.
                for (JsonElement cls : entrypoints.getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(cls.getAsString()).getDeclaredConstructor().newInstance())
                            .onInitializeClient();
                }
            }
        }
    }
}
