package net.minecraft.client;

/** 替身：Minecraft 的剪贴板，保存并打印放进去的文字。 */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        // Kept in memory, not put on the system clipboard.
        clipboard = text;
        System.out.println("[剪贴板] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
