/*
 * Draws a short, thin, white, fading beam from the middle height of one entity to the middle
 * height of another entity or to a fixed point. toEntity and toPoint spawn it only when a client
 * level exists. tick ends it after its lifetime or as soon as an endpoint entity dies. render
 * rebuilds a square tube of four quads from the interpolated endpoints every frame, so the beam
 * tracks entities that move.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class FleetLineParticle extends Particle {
    /**
     * In ticks.
     */
    private static final int LIFETIME = 8;
    /**
     * A half width of 0.05 gives a tube 0.1 blocks across.
     */
    private static final float HALF_WIDTH = 0.05F;
    /**
     * Starting opacity, which decreases over the lifetime.
     */
    private static final float ALPHA = 0.2F;
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, TextureManager manager) {
            // Depth writes are off and culling is disabled so every tube face stays visible from
            // any side.
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        }

        @Override
        public String toString() {
            return "SHINCOLLE_FLEET_LINE";
        }
    };

    private final Entity from;
    /**
     * Only one target is set: toEntity when following an entity, toPoint for a fixed position.
     */
    private final Entity toEntity;
    private final Vec3 toPoint;

    private FleetLineParticle(ClientLevel level, Entity from, Entity toEntity, Vec3 toPoint) {
        super(level, from.getX(), from.getY(), from.getZ());
        this.from = from;
        this.toEntity = toEntity;
        this.toPoint = toPoint;
        this.lifetime = LIFETIME;
        this.hasPhysics = false;
    }

    public static void toEntity(Entity from, Entity to) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            minecraft.particleEngine.add(new FleetLineParticle(minecraft.level, from, to, null));
        }
    }

    public static void toPoint(Entity from, Vec3 to) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            minecraft.particleEngine.add(new FleetLineParticle(minecraft.level, from, null, to));
        }
    }

    @Override
    public void tick() {
        // Age is compared before it is incremented, so ages 0 through 7 survive and the tick that
        // sees age 8 removes the particle; a dead endpoint ends it earlier.
        if (age++ >= lifetime || !from.isAlive() || (toEntity != null && !toEntity.isAlive())) {
            remove();
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return RENDER_TYPE;
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 view = camera.getPosition();
        Vec3 a = from.getPosition(partialTick).add(0.0D, from.getBbHeight() * 0.5D, 0.0D).subtract(view);
        Vec3 b = (toEntity != null ? toEntity.getPosition(partialTick).add(0.0D, toEntity.getBbHeight() * 0.5D, 0.0D) : toPoint)
                .subtract(view);
        Vec3 axis = b.subtract(a);
        // Endpoints closer than 0.001 blocks give no usable direction, so nothing is drawn.
        if (axis.lengthSqr() < 1.0E-6D) {
            return;
        }
        Vector3f dir = axis.normalize().toVector3f();
        // For a nearly vertical beam the x axis serves as the reference, because a cross product
        // with a parallel vector would be close to zero.
        Vector3f up = Math.abs(dir.y) > 0.99F ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
        // side is perpendicular to the beam and lift is perpendicular to both, each scaled to the
        // half width; together they give the four corners of a square cross-section.
        Vector3f side = new Vector3f(dir).cross(up).normalize().mul(HALF_WIDTH);
        Vector3f lift = new Vector3f(side).cross(dir).normalize().mul(HALF_WIDTH);
        Vector3f[] corners = {
            new Vector3f(side).add(lift),
            new Vector3f(side).sub(lift),
            new Vector3f(side).negate().sub(lift),
            new Vector3f(side).negate().add(lift)
        };
        // For example, age 4 with partialTick 0.5 gives 0.2 × (1 − 4.5 / 9) = 0.1, and alpha
        // reaches zero at age plus partialTick equal to 9.
        float alpha = ALPHA * (1.0F - (age + partialTick) / (lifetime + 1.0F));
        // Each pair of neighbouring corners forms one side quad running from a to b, so four quads
        // enclose the beam.
        for (int i = 0; i < corners.length; i++) {
            Vector3f c1 = corners[i];
            Vector3f c2 = corners[(i + 1) % corners.length];
            vertex(consumer, a, c1, alpha);
            vertex(consumer, b, c1, alpha);
            vertex(consumer, b, c2, alpha);
            vertex(consumer, a, c2, alpha);
        }
    }

    private static void vertex(VertexConsumer consumer, Vec3 at, Vector3f offset, float alpha) {
        consumer.addVertex((float) at.x + offset.x, (float) at.y + offset.y, (float) at.z + offset.z)
                .setColor(1.0F, 1.0F, 1.0F, alpha);
    }

}
