// Stand-in for the game API: binds textures by location; the stand-in loads none, it keeps those registered.
package net.minecraft.client.renderer.texture;

public class TextureManager {
    private final java.util.Map<net.minecraft.resources.ResourceLocation, AbstractTexture> byPath = new java.util.concurrent.ConcurrentHashMap<>();

    public void register(net.minecraft.resources.ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(net.minecraft.resources.ResourceLocation path) { return byPath.get(path); }

    public void release(net.minecraft.resources.ResourceLocation path) {
        AbstractTexture old = byPath.remove(path);
        if (old != null) old.close();
    }
}
