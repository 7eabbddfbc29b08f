/*
 * Renders the client-side visuals of a cruiser skill by wrapping exactly one of three
 * CruiserSkillVisuals models (Inward, Gradient or Line) in a particle; every particle built by
 * show sets one model and leaves the other two null. show reads a network message, checks that the
 * host ship still matches, and spawns particles by effect: CHARGE adds an inward beam plus a
 * gradient that follows the host, AURA adds two gradients fixed at the message origin, and any
 * other effect adds one particle per line. Each tick advances the chosen model, re-anchors
 * following particles to the host and recomputes the bounding box. Because the render type is
 * CUSTOM, render builds and draws its own quad buffer.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.network.CruiserSkillEffectMessage;
import com.brirera.shincolle.particle.CruiserSkillVisuals;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CruiserSkillParticle extends Particle {
    private static final net.minecraft.resources.ResourceLocation GRADIENT = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
        "shincolle",
        "textures/particle/skill_gradient.png");
    private static final net.minecraft.resources.ResourceLocation LINE = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
        "shincolle",
        "textures/particle/skill_line.png");

    /**
     * Ship the effect is attached to; inward and non-aura gradient particles re-read its position
     * every tick.
     */
    private final CruiserSkillShipEntity host;
    private final CruiserSkillVisuals.Inward inward;
    private final CruiserSkillVisuals.Gradient gradient;
    private final CruiserSkillVisuals.Line line;
    /**
     * RGB components in 0..1, written as the colour of every vertex; alpha comes from each vertex
     * instead.
     */
    private final Vec3 color;
    /**
     * For example, a host 2.0 blocks tall puts the inward beam point 0.8 blocks above its feet.
     */
    private final float beamHeight;

    private CruiserSkillParticle(
            ClientLevel level,
            CruiserSkillShipEntity host,
            Vec3 origin,
            CruiserSkillVisuals.Inward inward,
            CruiserSkillVisuals.Gradient gradient,
            CruiserSkillVisuals.Line line,
            Vec3 color) {
        super(level, origin.x, origin.y, origin.z);
        this.host = host;
        this.inward = inward;
        this.gradient = gradient;
        this.line = line;
        this.color = color;
        this.beamHeight = host.getBbHeight() * 0.4F;
        this.hasPhysics = false;
        this.xd = this.yd = this.zd = 0;
        // Inward particles ignore the passed origin and start at the host's beam point.
        if (inward != null) {
            setPos(host.getX(), host.getY() + beamHeight, host.getZ());
        }
        // The previous position must match the position set above, or the first frame would
        // interpolate from the constructor's origin.
        this.xo = x;
        this.yo = y;
        this.zo = z;
        bounds();
    }

    /**
     * Line particles get a box around every line vertex, offset by the particle position and
     * padded by 0.1; the other models get a cube reaching 32 blocks from the position in each
     * direction.
     */
    private void bounds() {
        if (line != null) {
            AABB bounds = new AABB(x, y, z, x, y, z);
            for (CruiserSkillVisuals.Vertex v : line.vertices()) {
                Vec3 p = v.position().add(x, y, z);
                bounds = bounds.minmax(new AABB(p, p));
            }
            setBoundingBox(bounds.inflate(0.1D));
        } else {
            setBoundingBox(new AABB(x, y, z, x, y, z).inflate(32.0D));
        }
    }

    /**
     * Id of the client's particle setting, passed on to the Inward model.
     */
    private static int density() {
        return Minecraft.getInstance().options.particles().get().getId();
    }

    @Override
    public void tick() {
        // The old position is stored before any move so render can interpolate between the two
        // ticks.
        xo = x;
        yo = y;
        zo = z;
        boolean expired;
        if (inward != null) {
            expired = inward.tick(density(), random);
            setPos(host.getX(), host.getY() + beamHeight, host.getZ());
        } else if (gradient != null) {
            expired = gradient.tick();
            // Aura gradients stay at the message origin; other gradients follow the host's feet.
            if (!gradient.aura) {
                setPos(host.getX(), host.getY(), host.getZ());
            }
        } else {
            // Reached only when both inward and gradient are null, so line is the model in use.
            expired = line.tick();
        }
        if (expired) {
            remove();
        }
        // Recomputed every tick because the position may have moved.
        bounds();
    }

    @Override
    public ParticleRenderType getRenderType() {
        // With CUSTOM the supplied vertex consumer goes unused; render uploads and draws its own
        // buffer.
        return ParticleRenderType.CUSTOM;
    }

    @Override
    public void render(VertexConsumer ignored, Camera camera, float partialTick) {
        // Inward vertices take the particle's random each frame, gradient vertices are
        // interpolated with partialTick, and line vertices are fixed.
        List<CruiserSkillVisuals.Vertex> vertices = inward != null ? inward.vertices(random)
            : gradient != null ? gradient.vertices(partialTick)
            : line.vertices();
        if (vertices.isEmpty()) {
            return;
        }
        // Interpolated particle position relative to the camera, to which every vertex offset is
        // added.
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, this.xo, x),
                Mth.lerp(partialTick, this.yo, y),
                Mth.lerp(partialTick, this.zo, z))
                .subtract(camera.getPosition());
        // Only inward quads write depth; gradient and line quads blend without writing depth, so
        // they do not block geometry drawn after them.
        RenderSystem.depthMask(inward != null);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // Gradients use the gradient texture; inward and line particles share the line texture.
        RenderSystem.setShaderTexture(0, gradient != null ? GRADIENT : LINE);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (CruiserSkillVisuals.Vertex vertex : vertices) {
            Vec3 p = vertex.position();
            // Inward vertices are scaled to a quarter with x and y negated, then turned by the
            // camera rotation so the pattern faces the viewer.
            if (inward != null) {
                var v = new org.joml.Vector3f((float) p.x * -0.25F, (float) p.y * -0.25F, (float) p.z * 0.25F)
                    .rotate(camera.rotation());
                p = new Vec3(v.x, v.y, v.z);
            }
            p = p.add(origin);
            buffer.addVertex((float) p.x, (float) p.y, (float) p.z)
                .setUv(vertex.u(), vertex.v())
                .setColor((float) color.x, (float) color.y, (float) color.z, vertex.alpha());
        }
        // Draws at once; depth writing is switched back on afterwards because the first step may
        // have turned it off.
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    /**
     * The UUID check drops the message when the numeric entity id now resolves to a different
     * entity or to something that is not a cruiser skill ship.
     */
    public static void show(CruiserSkillEffectMessage m) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }
        Entity entity = client.level.getEntity(m.hostId());
        if (!(entity instanceof CruiserSkillShipEntity ship) || !ship.getUUID().equals(m.hostUuid())) {
            return;
        }
        // The tatsuta ship gets a different tint from every other ship; aura uses its own pair of
        // tints below.
        boolean tatsuta = ship.definition().id().equals("tatsuta");
        Vec3 tint = tatsuta ? new Vec3(1.0D, 0.8D, 1.0D) : new Vec3(1.0D, 1.0D, 0.7D);
        if (m.effect() == CruiserSkillVisuals.Effect.CHARGE) {
            // Keeps the ship in its ranged attack pose for 100 ticks while charging.
            ship.setClientRangedAttackPoseTicks(100);
            client.particleEngine.add(new CruiserSkillParticle(
                    client.level,
                    ship,
                    ship.position(),
                    new CruiserSkillVisuals.Inward(ship.getBbHeight(), density()),
                    null,
                    null,
                    tint));
            client.particleEngine.add(new CruiserSkillParticle(
                    client.level,
                    ship,
                    ship.position(),
                    null,
                    new CruiserSkillVisuals.Gradient(ship.getBbHeight(), false, false),
                    null,
                    tint));
        } else if (m.effect() == CruiserSkillVisuals.Effect.AURA) {
            client.particleEngine.add(new CruiserSkillParticle(
                    client.level,
                    ship,
                    m.origin(),
                    null,
                    new CruiserSkillVisuals.Gradient(ship.getBbHeight(), true, false),
                    null,
                    tatsuta ? new Vec3(1.0D, 0.7D, 1.0D) : new Vec3(1.0D, 1.0D, 0.6D)));
            // Second aura layer, built with the third Gradient flag set and drawn in white.
            client.particleEngine.add(new CruiserSkillParticle(
                    client.level,
                    ship,
                    m.origin(),
                    null,
                    new CruiserSkillVisuals.Gradient(ship.getBbHeight(), true, true),
                    null,
                    new Vec3(1.0D, 1.0D, 1.0D)));
        } else {
            // Every remaining effect is expanded into lines along the message direction, and each
            // line carries its own colour.
            for (CruiserSkillVisuals.Line line : CruiserSkillVisuals.lines(m.effect(), m.direction())) {
                client.particleEngine.add(new CruiserSkillParticle(client.level, ship, m.origin(), null, null, line, line.color));
            }
        }
    }

}
