/*
 * Draws a client-only marker as two quads from one texture: an upright arrow from the top half (v
 * 0 to 0.5) that turns toward the camera above the target, and a flat circle from the bottom half
 * near its feet. The static mark methods add it to the particle engine at an entity or a block.
 * Entity markers follow their host and vanish when it dies. The type picks a tint, and decides
 * whether the marker fades or shows only the circle.
 */
package com.brirera.shincolle.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Client marker drawn above entities or at block positions. */
public final class FleetMarkerParticle extends Particle {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "textures/particle/fleet_marker.png");
    /**
     * Half-width of the arrow along the camera's right axis; the circle's half-size is three times
     * this, 0.9, so it spans 1.8 blocks.
     */
    private static final float SCALE = 0.3f;
    /**
     * tick removes the marker once the pre-increment age passes this, so ages 0 to 30 are drawn.
     */
    private static final int LIFETIME = 30;
    /**
     * Tint rows by type; the constructor clamps the index, so type 12 takes row 7's colour while
     * the type checks elsewhere still see 12.
     */
    private static final float[][] COLORS = {
            {0f, 1f, 0f},
            {0f, 1f, 1f},
            {1f, 0f, 1f},
            {1f, 0.9f, 0f},
            {0f, 1f, 0f},    // 4..6 fade out after 10 ticks
            {1f, 0f, 0f},
            {1f, 1f, 1f},
            {0f, 1f, 0f}     // circle only, slightly lowered
    };

    /**
     * Blending is on and face culling is off, so the quads show from either side; the QUADS batch
     * makes each four vertices sent by quad one face.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator t, TextureManager m) {
            RenderSystem.depthMask(true);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, TEXTURE);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            return t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        }

        @Override public String toString() { return "SHINCOLLE_FLEET_MARKER"; }
    };

    /**
     * Null for block markers, which then never move and put the arrow at zero height.
     */
    private final Entity host;
    private final int type;
    private final float height;
    private float arrowAlpha = 1f;
    private float circleAlpha = 0.8f;

    private FleetMarkerParticle(ClientLevel level, Entity host, Vec3 at, int type) {
        super(level, at.x, at.y, at.z);
        this.host = host;
        this.type = type;
        this.height = host == null ? 0f : host.getBbHeight();
        this.lifetime = LIFETIME;
        this.hasPhysics = false;
        float[] color = COLORS[Math.max(0, Math.min(COLORS.length - 1, type))];
        this.rCol = color[0];
        this.gCol = color[1];
        this.bCol = color[2];
        if (type == 7) {
            arrowAlpha = 0f;
            circleAlpha = 0.35f;
        }
        setPos(at.x, at.y + yOffset(), at.z);
        // setPos moved the particle after the base constructor set it up, so the previous position
        // is resynced; otherwise the first frame would slide from the unshifted spot.
        this.xo = x; this.yo = y; this.zo = z;
    }

    private double yOffset() { return type == 7 ? -0.04d : 0d; }

    public static void markEntity(int entityId, int type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(entityId);
        if (entity != null) mark(entity, type);
    }

    public static void mark(Entity entity, int type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.particleEngine.add(new FleetMarkerParticle(mc.level, entity, entity.position(), type));
        }
    }

    public static void markBlock(BlockPos pos, int type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // Bottom centre of the block: pos (2, 64, 5) gives (2.5, 64, 5.5).
            mc.particleEngine.add(new FleetMarkerParticle(mc.level, null,
                    Vec3.atBottomCenterOf(pos), type));
        }
    }

    @Override
    public void tick() {
        xo = x; yo = y; zo = z;
        if (host != null) {
            if (!host.isAlive()) { remove(); return; }
            setPos(host.getX(), host.getY() + yOffset(), host.getZ());
        }
        // Fade for types 4 to 6 starts at age 11: age 20 gives arrow 0.5 and circle 0.25, and age
        // 30 gives 0, so render then skips the arrow.
        if (type >= 4 && type <= 6 && age > 10) {
            arrowAlpha = 1f - (age - 10f) / 20f;
            circleAlpha = arrowAlpha * 0.5f;
        }
        if (age++ > lifetime) remove();
    }

    @Override
    public ParticleRenderType getRenderType() { return RENDER_TYPE; }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTicks) {
        Vec3 view = camera.getPosition();
        float px = (float) (Mth.lerp(partialTicks, xo, x) - view.x);
        float py = (float) (Mth.lerp(partialTicks, yo, y) - view.y);
        float pz = (float) (Mth.lerp(partialTicks, zo, z) - view.z);

        if (arrowAlpha > 0f) {
            // The right axis follows the camera rotation so the arrow faces the viewer, while its
            // height stays along world Y.
            Vector3f right = new Vector3f(1, 0, 0).rotate(camera.rotation()).mul(SCALE);
            // The arrow's centre sits 1.3 above the host's top; with a half-height of 0.6 it spans
            // 0.7 to 1.9 above that top.
            float top = py + height + 1.3f;
            float halfHeight = 0.6f;
            quad(consumer,
                    px - right.x, top - halfHeight, pz - right.z, 1, 0.5f,
                    px - right.x, top + halfHeight, pz - right.z, 1, 0,
                    px + right.x, top + halfHeight, pz + right.z, 0, 0,
                    px + right.x, top - halfHeight, pz + right.z, 0, 0.5f,
                    arrowAlpha);
        }

        float r = SCALE * 3f;
        float feet = py + 0.3f;
        quad(consumer,
                px + r, feet, pz + r, 1, 1,
                px + r, feet, pz - r, 1, 0.5f,
                px - r, feet, pz - r, 0, 0.5f,
                px - r, feet, pz + r, 0, 1,
                circleAlpha);
    }

    /**
     * Emits the four vertices in the given order with the particle tint, in the position, uv,
     * colour order that the render type's vertex format expects.
     */
    private void quad(VertexConsumer consumer,
            float x1, float y1, float z1, float u1, float v1,
            float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3,
            float x4, float y4, float z4, float u4, float v4, float alpha) {
        consumer.addVertex(x1, y1, z1).setUv(u1, v1).setColor(rCol, gCol, bCol, alpha);
        consumer.addVertex(x2, y2, z2).setUv(u2, v2).setColor(rCol, gCol, bCol, alpha);
        consumer.addVertex(x3, y3, z3).setUv(u3, v3).setColor(rCol, gCol, bCol, alpha);
        consumer.addVertex(x4, y4, z4).setUv(u4, v4).setColor(rCol, gCol, bCol, alpha);
    }
}
