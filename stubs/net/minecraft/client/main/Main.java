package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;

/**
 * 替身游戏：代替 Minecraft 客户端，在终端里运行模组，不是游戏本身。
 * 工作目录是游戏目录；按 fabric.mod.json 加载模组，玩家已在世界里；游戏线程每秒 20 刻。
 * 标准输入每行一条，交给游戏线程：k 按 K 键 · click N 按第 N 个控件 · type N 文字 填第 N 个输入框 · esc 关闭屏幕 · quit 退出。
 * 屏幕内容一变就打印它的控件（按添加顺序编号）。
 */
public final class Main {
    private static String shown = "";

    /**
     * Minecraft's own Main parses launch options and starts the windowed client; none of that
     * happens here.
     */
    public static void main(String[] args) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        FabricLoader.getInstance().initializeClientMods();
        mc.player = new LocalPlayer();
        ScheduledExecutorService game = Executors.newSingleThreadScheduledExecutor();
        game.scheduleAtFixedRate(() -> {
            try {
                mc.tick();
                show(mc);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split(" ", 3);
            mc.execute(() -> input(mc, words));
        }
        System.exit(0);
    }

    private static void input(Minecraft mc, String[] words) {
        List<AbstractWidget> widgets = mc.screen == null ? List.of() : mc.screen.widgets();
        int n = words.length > 1 && words[1].matches("\\d{1,4}") ? Integer.parseInt(words[1]) : 0;
        AbstractWidget widget = n >= 1 && n <= widgets.size() ? widgets.get(n - 1) : null;
        switch (words[0]) {
            case "k" -> { // 屏幕打开时按键交给屏幕，不算按键绑定
                if (mc.screen == null) KeyMappingHelper.MAPPINGS.stream().filter(m -> m.key == GLFW.GLFW_KEY_K).forEach(KeyMapping::press);
            }
            case "click" -> {
                if (widget instanceof Button button) button.onPress();
                else System.out.println("第 " + n + " 个控件不是按钮");
            }
            case "type" -> {
                if (widget instanceof EditBox box) box.setValue(words.length > 2 ? words[2] : "");
                else System.out.println("第 " + n + " 个控件不是输入框");
            }
            case "esc" -> {
                if (mc.screen != null) mc.screen.onClose();
            }
            default -> System.out.println("可用：k / click N / type N 文字 / esc / quit");
        }
    }

    /** 屏幕内容变了就打印：按钮、输入框（标签与值）、文字（非白色时标出颜色）。 */
    private static void show(Minecraft mc) {
        StringBuilder out = new StringBuilder();
        if (mc.screen == null) out.append("（没有打开的屏幕；输入 k 按 K 键）\n");
        else {
            out.append("== ").append(mc.screen.getTitle().getString()).append(" ==\n");
            List<AbstractWidget> widgets = mc.screen.widgets();
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget w = widgets.get(i);
                String text = w.getMessage().getString();
                if (w instanceof EditBox box) text = "[输入框 " + text + "] " + box.getValue();
                else if (w instanceof StringWidget s) text = (s.getColor() == 0xFFFFFFFF ? "[文字] " : String.format("[文字 #%08X] ", s.getColor())) + text;
                else text = "[按钮] " + text;
                out.append(String.format("%3d %s%n", i + 1, text));
            }
        }
        if (!out.toString().equals(shown)) {
            shown = out.toString();
            System.out.print(shown);
        }
    }
}
