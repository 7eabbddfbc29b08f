// Stand-in for the game API: a texture the texture manager holds (uploading does nothing).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected com.mojang.blaze3d.textures.GpuTextureView textureView;
    protected com.mojang.blaze3d.textures.GpuSampler sampler;

    public com.mojang.blaze3d.textures.GpuTextureView getTextureView() { return textureView; }

    public com.mojang.blaze3d.textures.GpuSampler getSampler() { return sampler; }

    @Override public void close() {}
}
