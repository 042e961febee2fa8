package net.minecraft.resources;

/** 替身：Minecraft 的资源标识 namespace:path。 */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // No character check here, unlike Minecraft, which throws.
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
