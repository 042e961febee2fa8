package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 替身：Fabric API 的事件，按注册顺序保存回调。 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /**
     * Fabric's Event has invoker() instead; here callers walk this list.
     */
    public List<T> listeners() {
        return listeners;
    }
}
