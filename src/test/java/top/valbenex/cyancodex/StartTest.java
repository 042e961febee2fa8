/*
 * Checks the mod's key binding. After loading, the first mapping is K in the cyancodex:main
 * category. Pressing it without a player leaves no screen open, pressing it with one opens
 * MainScreen, and onClose closes that again.
 */
package top.valbenex.cyancodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import top.valbenex.cyancodex.ui.MainScreen;

class StartTest {
    @Test
    void kOpensMainScreenOnlyWithAPlayerAndEscClosesIt() throws Exception {
        FabricLoader.getInstance().initializeClientMods();
        KeyMapping key = KeyMappingHelper.MAPPINGS.get(0);
        assertEquals(GLFW.GLFW_KEY_K, key.key);
        assertEquals("cyancodex:main", key.category.id().toString());

        Minecraft mc = Minecraft.getInstance();
        key.press();
        mc.tick();
        assertNull(mc.screen);

        // Must come before the second press; the first check shows K does nothing while MC.player
        // is null.
        mc.player = new LocalPlayer();
        key.press();
        mc.tick();
        assertInstanceOf(MainScreen.class, mc.screen);
        mc.screen.onClose();
        assertNull(mc.screen);
    }
}
