package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/** 替身：Minecraft 客户端。当前屏幕、玩家、剪贴板和游戏线程的任务队列。 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** 世界里的玩家；不在世界里时为 null。 */
    public LocalPlayer player;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** 换上屏幕并按窗口尺寸初始化；null 关闭屏幕。 */
    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        // Fixed 854x480 here; the game passes its scaled window size.
        if (screen != null) screen.init(854, 480);
    }

    /** 把任务排到游戏线程。 */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** 一刻（在游戏线程上）：先跑排队的任务，再调用 END_CLIENT_TICK 的回调。 */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ClientTickEvents.EndTick callback : ClientTickEvents.END_CLIENT_TICK.listeners()) callback.onEndTick(this);
    }
}
