/*
 * Shows a floating label that rises from where it spawns and displays one CombatText value, chosen
 * by the particle options that Provider unpacks. It lives 25 ticks. It starts moving up at 0.1
 * blocks per tick and loses 10% of that speed each tick. render picks the texture row for the
 * value and draws a 1.6 × 0.4 quad turned to face the camera, using RENDER_TYPE's textured,
 * blended setup.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.particle.CombatText;
import com.brirera.shincolle.particle.CombatTextParticleOptions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CombatTextParticle extends Particle {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("shincolle", "textures/particle/combat_text.png");
    /**
     * Binds the combat text texture with the position-texture-colour shader, so every vertex must
     * supply position, UV and colour in that order; toString gives the type a readable name.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, TextureManager manager) {
            RenderSystem.depthMask(true);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, TEXTURE);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        }

        @Override
        public String toString() {
            return "SHINCOLLE_COMBAT_TEXT";
        }
    };

    private final CombatText text;

    private CombatTextParticle(ClientLevel level, double x, double y, double z, CombatText text) {
        super(level, x, y, z);
        this.text = text;
        // tick moves the label on each of 25 ticks before removing it, so the upward speed sums to
        // 0.1·(1 − 0.9^25)/0.1, a rise of about 0.93 blocks.
        this.lifetime = 25;
        this.hasPhysics = false;
        xd = 0.0D;
        // Only upward motion is set; Provider drops the speed arguments it receives.
        yd = 0.1D;
        zd = 0.0D;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        move(xd, yd, zd);
        yd *= 0.9D;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return RENDER_TYPE;
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 camPos = camera.getPosition();
        // Interpolating between the last two tick positions smooths the rise between ticks, and
        // subtracting the camera position gives camera-relative coordinates.
        float x = (float) (lerp(xo, this.x, partialTick) - camPos.x());
        float y = (float) (lerp(yo, this.y, partialTick) - camPos.y());
        float z = (float) (lerp(zo, this.z, partialTick) - camPos.z());
        var rotation = camera.rotation();
        float halfWidth = 0.8F;
        float halfHeight = 0.2F;
        // the texture stacks one row per CombatText value, five rows in total
        float v0 = text.ordinal() / 5.0F;
        // For example, ordinal 2 samples v from 0.4 to 0.6.
        float v1 = (text.ordinal() + 1) / 5.0F;

        // The corners go bottom-right, top-right, top-left, bottom-left, with v1 at the bottom and
        // u 1 on the right, so the text reads the right way up.
        vertex(consumer, rotation, x, y, z, halfWidth, -halfHeight, 1.0F, v1);
        vertex(consumer, rotation, x, y, z, halfWidth, halfHeight, 1.0F, v0);
        vertex(consumer, rotation, x, y, z, -halfWidth, halfHeight, 0.0F, v0);
        vertex(consumer, rotation, x, y, z, -halfWidth, -halfHeight, 0.0F, v1);
    }

    private static void vertex(VertexConsumer consumer, Quaternionf rotation, float x, float y, float z, float cornerX, float cornerY, float u, float v) {
        // The corner sits in the camera's view plane and is turned by the camera rotation, so the
        // quad keeps a fixed world size and always faces the viewer.
        Vector3f pos = new Vector3f(cornerX, cornerY, 0.0F).rotate(rotation);
        consumer.addVertex(x + pos.x(), y + pos.y(), z + pos.z())
            .setUv(u, v)
            .setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * partialTick 0 gives the old value and 1 the new one.
     */
    private static double lerp(double oldValue, double newValue, float partialTick) {
        return oldValue + (newValue - oldValue) * partialTick;
    }

    /**
     * Builds one label per spawn from the options' text value; the speed arguments are ignored.
     */
    public static final class Provider implements ParticleProvider<CombatTextParticleOptions> {
        @Override
        public Particle createParticle(CombatTextParticleOptions options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new CombatTextParticle(level, x, y, z, options.text());
        }
    }
}
