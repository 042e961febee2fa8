package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** 替身：Minecraft 的一行文字，带颜色（ARGB，默认白色）。 */
public class StringWidget extends AbstractWidget {
    private int color = 0xFFFFFFFF;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        // The font is ignored here; the real widget draws with it.
        super(x, y, width, height, message);
    }

    public StringWidget setColor(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }
}
