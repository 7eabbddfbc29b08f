/*
 * Shows an animated emotion icon, taken from one sprite sheet, above an entity or at a fixed
 * point. Provider resolves the optional host and drops the particle when a requested host is
 * missing. The constructor gets a placement offset and size bonus from LegacyEmotionPlacement and
 * an alpha and frame sequence from LegacyEmotionAnimation. Each tick moves the icon along with the
 * host, advances the animation and removes the particle once the animation reports it is done.
 * render draws the current frame as a quad turned to face the camera.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.particle.EmotionParticleOptions;
import com.brirera.shincolle.particle.LegacyEmotionAnimation;
import com.brirera.shincolle.particle.LegacyEmotionPlacement;
import com.brirera.shincolle.particle.ShipEmotion;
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
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class EmotionParticle extends Particle {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "shincolle",
        "textures/particle/emotion.png");
    /**
     * Shared setup applied before the engine collects the quads of every emotion particle:
     * position, texture and colour shader, the emotion texture, standard blending and depth
     * writes.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, net.minecraft.client.renderer.texture.TextureManager manager) {
            RenderSystem.depthMask(true);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, TEXTURE);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        }

        @Override
        public String toString() {
            return "SHINCOLLE_EMOTION";
        }
    };

    private final ShipEmotion emotion;
    private final LegacyEmotionAnimation animation;
    private final Entity host;
    private final LegacyEmotionPlacement.Offset offset;
    /**
     * Half the quad width; the half height is this value times the emotion's frame height.
     */
    private final float halfSize;

    private EmotionParticle(ClientLevel level, double x, double y, double z, EmotionParticleOptions options, Entity host) {
        super(level, x, y, z);
        this.emotion = options.emotion();
        this.animation = new LegacyEmotionAnimation(emotion);
        this.host = host;
        // Random base half size between 0.275 and 0.325.
        float scale = random.nextFloat() * 0.05F + 0.275F;
        LocalPlayer player = Minecraft.getInstance().player;
        // Body yaw of the local player, or 0 when there is none; the placement offset depends on
        // it.
        float viewerYaw = player == null ? 0.0F : player.yBodyRot;
        this.offset = LegacyEmotionPlacement.calculate(
            emotion,
            options.height(),
            options.entityType(),
            viewerYaw,
            random::nextFloat,
            random::nextDouble);
        this.halfSize = scale + animation.sizeBonus() + offset.sizeBonus();
        // With a host, the offset is measured from the host's position and the spawn coordinates
        // are ignored.
        setPos((host == null ? x : host.getX()) + offset.x(), (host == null ? y : host.getY()) + offset.y(),
                (host == null ? z : host.getZ()) + offset.z());
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Starts at -1 so the first tick brings age to 0.
        this.age = -1;
        this.alpha = animation.alpha();
        this.hasPhysics = false;
        this.xd = this.yd = this.zd = 0;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        // Icons without a host stay where they were placed.
        if (host != null) {
            setPos(host.getX() + offset.x(), host.getY() + offset.y(), host.getZ() + offset.z());
        }
        age++;
        animation.tick();
        alpha = animation.alpha();
        if (animation.removed()) {
            remove();
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return RENDER_TYPE;
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        // A negative frame means the animation has nothing to show in this frame.
        if (animation.frame() < 0) {
            return;
        }
        net.minecraft.world.phys.Vec3 view = camera.getPosition();
        float px = (float) (lerp(xo, x, partialTick) - view.x());
        float py = (float) (lerp(yo, y, partialTick) - view.y());
        float pz = (float) (lerp(zo, z, partialTick) - view.z());
        var rotation = camera.rotation();
        float halfWidth = halfSize;
        // For example, halfSize 0.3 with a frame height of 0.5 gives a quad 0.6 wide and 0.3 tall.
        float halfHeight = halfSize * emotion.frameHeight();
        float minU = emotion.minimumU();
        float maxU = emotion.maximumU();
        float minV = emotion.minimumV(animation.frame());
        float maxV = emotion.maximumV(animation.frame());
        // The quad is emitted twice, the second time with the corners in reverse order, so one of
        // the two faces survives back-face culling.
        vertex(consumer, rotation, px, py, pz, -halfWidth, -halfHeight, maxU, maxV);
        vertex(consumer, rotation, px, py, pz, -halfWidth, halfHeight, maxU, minV);
        vertex(consumer, rotation, px, py, pz, halfWidth, halfHeight, minU, minV);
        vertex(consumer, rotation, px, py, pz, halfWidth, -halfHeight, minU, maxV);
        vertex(consumer, rotation, px, py, pz, halfWidth, -halfHeight, minU, maxV);
        vertex(consumer, rotation, px, py, pz, halfWidth, halfHeight, minU, minV);
        vertex(consumer, rotation, px, py, pz, -halfWidth, halfHeight, maxU, minV);
        vertex(consumer, rotation, px, py, pz, -halfWidth, -halfHeight, maxU, maxV);
    }

    private void vertex(VertexConsumer consumer, org.joml.Quaternionf rotation, float px, float py, float pz,
            float offsetX, float offsetY, float u, float v) {
        // The corner lies in the camera plane and is turned by the camera rotation, so the quad
        // always faces the viewer.
        org.joml.Vector3f corner = new org.joml.Vector3f(offsetX, offsetY, 0.0F).rotate(rotation);
        consumer.addVertex(px + corner.x(), py + corner.y(), pz + corner.z())
            .setUv(u, v)
            .setColor(1.0F, 1.0F, 1.0F, alpha);
    }

    /**
     * For example, previous 10, current 12 and partialTick 0.25 give 10.5.
     */
    private static double lerp(double previous, double current, float partialTick) {
        return previous + (current - previous) * partialTick;
    }

    public static final class Provider implements ParticleProvider<EmotionParticleOptions> {
        @Override
        public Particle createParticle(EmotionParticleOptions options, ClientLevel level, double x, double y, double z,
                double xSpeed, double ySpeed, double zSpeed) {
            // A negative host id means no host; a non-negative id that does not resolve yields
            // null, so no particle is spawned.
            Entity host = options.hostId() < 0 ? null : level.getEntity(options.hostId());
            if (options.hostId() >= 0 && host == null) {
                return null;
            }
            return new EmotionParticle(level, x, y, z, options, host);
        }
    }
}
