package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** 替身：Minecraft 控件的共同部分，位置、大小和文字。 */
public abstract class AbstractWidget {
    /**
     * Final here; Minecraft's widgets can be moved and resized later.
     */
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }
}
