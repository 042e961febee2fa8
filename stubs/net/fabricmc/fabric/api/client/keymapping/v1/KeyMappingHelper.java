package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** 替身：Fabric API 的按键注册；替身游戏按键时在已注册的按键里找。 */
public final class KeyMappingHelper {
    public static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // A duplicate mapping is accepted here, while Fabric API throws.
        MAPPINGS.add(mapping);
        return mapping;
    }
}
