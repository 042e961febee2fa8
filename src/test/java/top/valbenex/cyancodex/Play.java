/*
 * Drives the mod as a player would, from the test thread. open() loads the mod at most once and
 * presses K with a player present, and useServer() points the config at one shared local server
 * with a cyx_ key. click, type and the status readers find widgets by their order in
 * MC.screen.widgets(). Nothing advances between calls except through MC.tick(), so asynchronous
 * results appear only after tickUntil or settle have ticked.
 */
package top.valbenex.cyancodex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cyancodex.server.CyanServer;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.player.LocalPlayer;

import top.valbenex.cyancodex.config.CyanConfig;

/** 测试里的玩家：像替身游戏那样加载模组、按 K、点按钮、填输入框，在测试线程上推进游戏刻。 */
final class Play {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Started once per JVM on port 0 and shared by every test, so its per-key daily counters and
     * last-chat times carry over from test to test.
     */
    private static HttpServer server;

    private Play() {}

    /** 经 fabric.mod.json 加载模组（每个 JVM 一次），玩家在世界里按 K、过一刻。 */
    static void open() throws Exception {
        // After the first load MAPPINGS is no longer empty, so later calls skip reloading the mod
        // and pressing index 0 still hits the same K mapping.
        if (KeyMappingHelper.MAPPINGS.isEmpty()) FabricLoader.getInstance().initializeClientMods();
        MC.player = new LocalPlayer();
        KeyMappingHelper.MAPPINGS.get(0).press();
        MC.tick();
    }

    /** 在空闲端口上启动服务器替身，接口地址和卡密指向它。 */
    static void useServer() throws Exception {
        if (server == null) server = CyanServer.start(0);
        CyanConfig.get().apiBase = "http://127.0.0.1:" + server.getAddress().getPort();
        CyanConfig.get().apiKey = "cyx_test";
    }

    static List<String> labels() {
        return MC.screen.widgets().stream().map(w -> w.getMessage().getString()).collect(Collectors.toList());
    }

    /** 按下第一个（first）或最后一个（动作条上的）叫这个名字的按钮。 */
    static void click(String label, boolean first) {
        List<String> labels = labels();
        int i = first ? labels.indexOf(label) : labels.lastIndexOf(label);
        assertTrue(i >= 0, "没有按钮：" + label + " in " + labels);
        ((Button) MC.screen.widgets().get(i)).onPress();
    }

    static void click(String label) {
        click(label, true);
    }

    /** 填第 n 个输入框（从 0 数）。 */
    static void type(int n, String text) {
        MC.screen.widgets().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w)
                .skip(n).findFirst().orElseThrow().setValue(text);
    }

    /** 状态条：总是最后一个控件。 */
    static StringWidget statusLine() {
        List<AbstractWidget> widgets = MC.screen.widgets();
        return (StringWidget) widgets.get(widgets.size() - 1);
    }

    static String status() {
        return statusLine().getMessage().getString();
    }

    /** 推进游戏刻，直到 done 成立（最多约 10 秒）。 */
    static void tickUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms sleep plus one tick give the roughly 10 second limit. When time
        // runs out it returns silently and leaves the caller's assertion to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            MC.tick();
        }
    }

    /** 推进游戏刻，直到请求答完（状态不再是「…中…」）。 */
    static String settle() throws InterruptedException {
        tickUntil(() -> !status().contains("中…"));
        return status();
    }
}
