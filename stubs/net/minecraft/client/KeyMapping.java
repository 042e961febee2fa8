package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

/** 替身：Minecraft 的按键绑定，记下按了几次，consumeClick() 取走一次。 */
public class KeyMapping {
    public final String name;
    public final InputConstants.Type type;
    public final int key;
    public final Category category;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    /**
     * Minecraft has no press(); its clicks are counted through the static KeyMapping.click(key).
     */
    public void press() {
        clicks++;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
