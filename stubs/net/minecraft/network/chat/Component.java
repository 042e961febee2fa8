package net.minecraft.network.chat;

/** 替身：Minecraft 的文本组件，只有纯文字。 */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    /**
     * Minecraft returns a MutableComponent here.
     */
    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }
}
