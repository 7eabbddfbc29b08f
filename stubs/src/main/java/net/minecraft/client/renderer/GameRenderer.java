// Stand-in for the game API: the frame renderer with its camera; its shaders are names only.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private final Camera mainCamera = new Camera();
    private final com.mojang.blaze3d.platform.Lighting lighting = new com.mojang.blaze3d.platform.Lighting();

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }

    public Camera getMainCamera() { return mainCamera; }

    public com.mojang.blaze3d.platform.Lighting lighting() { return lighting; }

    /** Newer name of getMainCamera. */
    public Camera mainCamera() { return mainCamera; }
}
