package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** 替身：与游戏服务器的连接；游戏服务器的替身只记下并打印收到的指令。 */
public class ClientPacketListener {
    /** 服务器收到的指令（不带 /）。 */
    public final List<String> commands = new ArrayList<>();

    /**
     * Only records and prints, unlike Minecraft, which sends it.
     */
    public void sendCommand(String command) {
        commands.add(command);
        System.out.println("[服务器] 执行指令：/" + command);
    }
}
