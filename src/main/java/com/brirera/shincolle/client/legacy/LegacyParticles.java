/*
 * ACTIVE and PENDING are static lists shared by the tick and render hooks that init registers, so
 * init should run once. A tick merges pending particles, updates the live ones and removes expired
 * ones, then trims the list to MAX. Each frame, render publishes the camera position through
 * LegacyParticle's static fields and computes orientation factors. It draws each particle in its
 * own LegacyRender SUBMIT session. Leaving the level empties both lists.
 */
package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Tick + draw pump for {@link LegacyParticle}. {@code onUpdate()} runs on client
 * end-tick (gated on an active level + not paused), drawing runs once per frame
 * inside the world submit with the camera pose. New particles are queued and
 * merged on the next tick.
 */
@Environment(EnvType.CLIENT)
public final class LegacyParticles {

    /**
     * When exceeded, the oldest entries at the front go first; 4100 active drops the first 4.
     */
    private static final int MAX = 4096;
    private static final List<LegacyParticle> ACTIVE = new ArrayList<>();
    /**
     * Lets add run during the update loop, for example a particle spawning another, without
     * changing ACTIVE mid-iteration.
     */
    private static final List<LegacyParticle> PENDING = new ArrayList<>();

    private LegacyParticles() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) mc -> {
            // With no level, nothing carries over into the next world.
            if (mc.level == null) {
                ACTIVE.clear();
                PENDING.clear();
                return;
            }
            if (mc.isPaused()) return; // particles freeze while paused
            tick();
        });
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelRenderEvents.CollectSubmits) ctx ->
                render(ctx.poseStack(), ctx.submitNodeCollector()));
    }

    /** Queue a particle; it joins the active list on the next tick. */
    public static void add(LegacyParticle p) {
        if (p != null) PENDING.add(p);
    }

    public static int count() {
        // Queued particles are not counted until the next tick merges them.
        return ACTIVE.size();
    }

    private static void tick() {
        if (!PENDING.isEmpty()) {
            // Merged before updating, so new particles get their first update the same tick they
            // join.
            ACTIVE.addAll(PENDING);
            PENDING.clear();
        }
        Iterator<LegacyParticle> it = ACTIVE.iterator();
        while (it.hasNext()) {
            LegacyParticle p = it.next();
            try {
                if (!p.isExpired) p.onUpdate();
            } catch (Exception e) {
                // A throwing particle is expired and removed in this pass instead of failing every
                // tick.
                p.isExpired = true;
            }
            if (p.isExpired) it.remove();
        }
        // keep memory bounded: drop the oldest particles.
        while (ACTIVE.size() > MAX) ACTIVE.remove(0);
    }

    private static void render(PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector) {
        if (ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        if (camera == null) return;

        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.position();
        // Static camera position shared by every particle's draw, set once before the loop.
        LegacyParticle.interpPosX = cam.x;
        LegacyParticle.interpPosY = cam.y;
        LegacyParticle.interpPosZ = cam.z;
        float yaw = camera.yRot();
        float pitch = camera.xRot();
        // The constant converts degrees to radians; yaw 90 gives rotX 0 and rotZ 1.
        float rotX = Mth.cos(yaw * 0.017453292F);
        float rotZ = Mth.sin(yaw * 0.017453292F);
        float rotYZ = -rotZ * Mth.sin(pitch * 0.017453292F);
        float rotXY = rotX * Mth.sin(pitch * 0.017453292F);
        float rotXZ = Mth.cos(pitch * 0.017453292F);
        Entity view = mc.getCameraEntity();
        BufferBuilder buffer = Tessellator.getInstance().getBuffer();

        for (LegacyParticle p : ACTIVE) {
            // Expired particles are skipped here and removed on the next tick.
            if (p.isExpired) continue;
            // Full brightness and no overlay for every particle; the finally block flushes the
            // session and pops the pose even if a draw throws.
            pose.pushPose();
            LegacyRender.beginSubmit(pose, collector, LegacyRender.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null);
            try {
                p.renderParticle(buffer, view, partial, rotX, rotXZ, rotZ, rotYZ, rotXY);
            } catch (Exception e) {
                p.isExpired = true;
            } finally {
                LegacyRender.endSubmit();
                pose.popPose();
            }
        }
    }
}
