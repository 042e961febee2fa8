package net.fabricmc.api;

/** 替身：Fabric Loader 的客户端入口接口（fabric.mod.json 里的 client 入口实现它）。 */
public interface ClientModInitializer {
    void onInitializeClient();
}
