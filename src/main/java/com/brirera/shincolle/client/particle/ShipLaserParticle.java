/*
 * Draws a coloured beam from a ship's seat point to a target entity. ShipLaser.State holds the
 * beam's geometry and age. Each tick feeds it the host's current seat point and the target's
 * position and height, and render turns its vertices into camera-relative quads. show checks the
 * message's ids and UUIDs against the client's entities, then adds one beam, or two mirrored ones
 * for TWIN_RED.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.network.ShipLaserMessage;
import com.brirera.shincolle.particle.ShipLaser;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ShipLaserParticle extends Particle {
    /**
     * Untextured position-colour quads with blending; every four vertices from the beam state form
     * one quad.
     */
    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator tess, TextureManager manager) {
            RenderSystem.depthMask(true);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        }
    };

    private final ShipEntity host;
    private final Entity target;
    private final ShipLaser.State beam;

    private ShipLaserParticle(ClientLevel level, ShipEntity host, Entity target,
            ShipLaser.Kind kind, double height, float side) {
        super(level, host.getX(), host.getY(), host.getZ());
        this.host = host;
        this.target = target;
        hasPhysics = false;
        zd = yd = xd = 0d;
        beam = new ShipLaser.State(kind, height, side, hostFoot(), target.position(), target.getBbHeight());
        updateBounds();
    }

    /**
     * Host position plus the seat offset for the host's current body yaw.
     */
    private Vec3 hostFoot() {
        return host.position().add(host.himeSeatOffset(host.yBodyRot));
    }
    private void updateBounds() {
        setPos(beam.start.x, beam.start.y, beam.start.z);
        // The box covers the whole beam plus 0.15, not just its starting point.
        setBoundingBox(new AABB(beam.start, beam.target).inflate(0.15d));
    }

    @Override public void tick() {
        // State.tick returns true once the beam is done; the bounds are still refreshed on that
        // tick.
        if (beam.tick(hostFoot(), target.position(), target.getBbHeight())) remove();
        updateBounds();
    }

    @Override public ParticleRenderType getRenderType() { return TYPE; }

    @Override public void render(VertexConsumer consumer, Camera camera, float partialTicks) {
        // Nothing is drawn until the beam's age exceeds 1.
        if (beam.age <= 1) return;
        for (ShipLaser.Vertex v : beam.vertices(partialTicks)) {
            // vertices(partialTicks) yields world positions; subtracting the camera position puts
            // them in the camera space the consumer expects.
            Vec3 p = v.position().subtract(camera.getPosition());
            Vec3 c = v.color();
            consumer.addVertex((float)p.x, (float)p.y, (float)p.z)
                    .setColor((float)c.x, (float)c.y, (float)c.z, v.alpha());
        }
    }

    public static void show(ShipLaserMessage message) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        Entity host = client.level.getEntity(message.hostId());
        Entity target = client.level.getEntity(message.targetId());
        // Both UUIDs must match, so a message whose entity ids now belong to other entities draws
        // nothing.
        if (!(host instanceof ShipEntity ship) || !ship.getUUID().equals(message.hostUuid())
                || target == null || !target.getUUID().equals(message.targetUuid())) return;
        // TWIN_RED adds two beams at side offsets 0.9 and -0.9; every other kind adds one centred
        // beam.
        if (message.kind() == ShipLaser.Kind.TWIN_RED) {
            client.particleEngine.add(new ShipLaserParticle(client.level, ship, target, message.kind(), message.height(), 0.9f));
            client.particleEngine.add(new ShipLaserParticle(client.level, ship, target, message.kind(), message.height(), -0.9f));
        } else {
            client.particleEngine.add(new ShipLaserParticle(client.level, ship, target, message.kind(), message.height(), 0f));
        }
    }
}
