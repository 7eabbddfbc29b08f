// Stand-in for the game API: GL state calls; drawing does nothing in the stand-in, so these do nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    public static void setShader(Supplier<ShaderInstance> shader) {}

    public static void setShaderTexture(int unit, ResourceLocation texture) {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void depthMask(boolean flag) {}

    public static void disableCull() {}
}
