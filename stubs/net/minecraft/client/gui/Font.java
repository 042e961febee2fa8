package net.minecraft.client.gui;

/** 替身：Minecraft 的字体；替身游戏在终端里显示文字，不需要字形。 */
public class Font {
}
