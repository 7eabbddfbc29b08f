// Stand-in for the game API (newer shape): the texture a GUI element is drawn with, or none.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.jetbrains.annotations.Nullable;

public record TextureSetup(@Nullable GpuTextureView texure0, @Nullable GpuSampler sampler0) {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) { return new TextureSetup(texture, sampler); }

    public static TextureSetup noTexture() { return new TextureSetup(null, null); }
}
