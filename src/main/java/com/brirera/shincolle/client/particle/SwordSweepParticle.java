/*
 * Shows a short sword-swing arc that stays attached to the ship that triggered it. A network
 * message is resolved to the ship entity in the client level, which creates the particle. Each
 * tick the particle snaps to the ship's position and body yaw and takes its alpha from
 * SwordSweep.alpha. Rendering bypasses the particle batches: it picks one of eight textures from
 * SwordSweep.frame and draws the quads that SwordSweep.vertices returns, shifted so they are
 * relative to the camera.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.network.SwordSweepMessage;
import com.brirera.shincolle.particle.SwordSweep;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.stream.IntStream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One expanding swing arc spatially anchored to the triggering entity. */
public final class SwordSweepParticle extends Particle {
    /**
     * The eight swing frames sweep_0 to sweep_7 come from the minecraft namespace, and any frame
     * index of 8 or more is never drawn.
     */
    private static final ResourceLocation[] TEXTURES = IntStream.range(0, 8)
            .mapToObj(i -> ResourceLocation.fromNamespaceAndPath("minecraft", "textures/particle/sweep_" + i + ".png"))
            .toArray(ResourceLocation[]::new);

    private final CruiserSkillShipEntity host;
    private final boolean horizontal;
    private final boolean melee;
    private float yaw;

    private SwordSweepParticle(ClientLevel level, CruiserSkillShipEntity host,
                               boolean horizontal, boolean melee) {
        // The arc is anchored at 60% of the host's bounding-box height.
        super(level, host.getX(), host.getY() + host.getBbHeight() * 0.6D, host.getZ());
        this.host = host;
        this.horizontal = horizontal;
        this.melee = melee;
        this.yaw = host.yBodyRot;
        this.lifetime = 4; this.hasPhysics = false;
        this.zd = 0.0D; this.yd = 0.0D; this.xd = 0.0D;
        this.xo = this.x; this.yo = this.y; this.zo = this.z;
    }

    @Override
    public void tick() {
        // The arc is removed after its short lifetime of 4, or as soon as the host entity is
        // removed, so it never floats where a dead ship stood.
        if (this.age++ > this.lifetime || this.host.isRemoved()) { this.remove(); return; }
        // The old position is saved before the position follows the host, so render interpolates
        // between the host's last two positions.
        this.xo = this.x; this.yo = this.y; this.zo = this.z;
        this.setPos(this.host.getX(), this.host.getY() + this.host.getBbHeight() * 0.6D, this.host.getZ());
        this.yaw = this.host.yBodyRot;
        this.alpha = SwordSweep.alpha(this.age);
    }

    @Override public ParticleRenderType getRenderType() { return ParticleRenderType.CUSTOM; }

    @Override
    public void render(VertexConsumer ignored, Camera camera, float partialTick) {
        int frame = SwordSweep.frame(this.age, partialTick);
        if (frame >= 8) return;
        Vec3 offset = new Vec3(Mth.lerp(partialTick, this.xo, this.x),
                Mth.lerp(partialTick, this.yo, this.y), Mth.lerp(partialTick, this.zo, this.z))
                .subtract(camera.getPosition());
        // Falls back to a width of 0.6 when the camera has no entity.
        float cameraWidth = camera.getEntity() == null ? 0.6F : camera.getEntity().getBbWidth();
        // Depth writes are switched on explicitly because another render type, such as the wake
        // particle's, may have left them off.
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, TEXTURES[frame]);
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        for (SwordSweep.Vertex vertex : SwordSweep.vertices(this.host.getBbHeight(), cameraWidth,
                this.yaw, this.horizontal, this.melee)) {
            // SwordSweep.vertices supplies vertex positions relative to the arc centre, and adding
            // the camera-relative offset places them in view space.
            Vec3 p = vertex.position().add(offset);
            buffer.addVertex((float) p.x, (float) p.y, (float) p.z).setUv(vertex.u(), vertex.v())
                    .setColor(vertex.red(), vertex.green(), vertex.blue(), this.alpha);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
    }

    public static void show(SwordSweepMessage message) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        Entity entity = client.level.getEntity(message.entityId());
        // Checking the UUID as well as the numeric id drops the message when that id now resolves
        // to a different entity.
        if (!(entity instanceof CruiserSkillShipEntity ship) || !ship.getUUID().equals(message.entityUuid())) return;
        client.particleEngine.add(new SwordSweepParticle(client.level, ship, message.horizontal(), message.melee()));
    }
}
