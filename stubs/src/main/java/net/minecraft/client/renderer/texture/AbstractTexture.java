// Stand-in for the game API: a texture the texture manager holds (uploading does nothing).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override public void close() {}
}
