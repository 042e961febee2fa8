package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;

/** 替身：世界里的玩家，只有与游戏服务器的连接。 */
public class LocalPlayer {
    /**
     * Created here; Minecraft passes it in.
     */
    public final ClientPacketListener connection = new ClientPacketListener();
}
