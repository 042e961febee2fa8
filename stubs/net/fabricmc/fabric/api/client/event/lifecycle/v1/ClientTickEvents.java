package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** 替身：Fabric API 的客户端刻事件；Minecraft.tick() 在每刻末尾调用 END_CLIENT_TICK。 */
public final class ClientTickEvents {
    /**
     * Fabric API builds this with EventFactory.createArrayBacked; here it is a plain new Event.
     */
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
