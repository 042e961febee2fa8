package com.mojang.blaze3d.platform;

/** 替身：Minecraft 的输入常量，只含模组用到的按键类型。 */
public final class InputConstants {
    private InputConstants() {}

    /**
     * Only KEYSYM; the game also has SCANCODE and MOUSE.
     */
    public enum Type { KEYSYM }
}
