/*
 * Sets up the client side. It loads the saved config first so its values exist, then registers a
 * key binding under the mod's own category. On each client tick it opens the main screen for
 * queued presses of that key, but only when a player is in the world.
 */
package top.valbenex.cyancodex;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

import top.valbenex.cyancodex.config.CyanConfig;
import top.valbenex.cyancodex.ui.MainScreen;

public class CyanCodexClient implements ClientModInitializer {

    public static final String MOD_ID = "cyancodex";
    private static KeyMapping openKey;

    @Override
    public void onInitializeClient() {
        CyanConfig.load();

        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "cyancodex.key.open",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_K,
                category
        ));

        // consumeClick drains one queued press per call, so the loop handles every press since the
        // last tick. Presses made while no player is present are consumed and dropped.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openKey.consumeClick()) {
                if (client.player != null) {
                    Minecraft.getInstance().setScreenAndShow(new MainScreen());
                }
            }
        });

        CyanLog.LOGGER.info("[CyanCodex] 指令助手已加载（26.2 分支），按 K 打开（接口：{}）", CyanConfig.get().apiBase);
    }
}
