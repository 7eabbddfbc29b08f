/*
 * Draws camera-facing textured quads above an entity's head: a centred row of bobbing stars for
 * ships whose class gets a positive count from OriginalStars, and a single medal for soldier mobs.
 * Both methods follow the same steps: return early on the suppress flag, invisibility, a missing
 * camera or distance; then push, translate, rotate and scale the pose; then write four vertices
 * per quad into a text render type; then pop so the caller's pose comes back unchanged.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.utility.OriginalStars;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Draws a row of gold stars above ships whose class has a star rating, and a
 * rank medal above soldier mobs that carry one.
 */
@Environment(EnvType.CLIENT)
public final class OriginalBadge
{

    private static final Identifier STAR = Identifier.fromNamespaceAndPath(
            "shincolle", "textures/gui/star_gold.png");
    /**
     * Index 0 is null and is never read, because renderRank draws only medals from 1 to length -
     * 1.
     */
    private static final Identifier[] MEDALS = new Identifier[] {
        null,
        Identifier.fromNamespaceAndPath("shincolle", "textures/gui/medal_bronze.png"),
        Identifier.fromNamespaceAndPath("shincolle", "textures/gui/medal_silver.png"),
        Identifier.fromNamespaceAndPath("shincolle", "textures/gui/medal_gold.png"),
        Identifier.fromNamespaceAndPath("shincolle", "textures/gui/medal_leader.png"),
        Identifier.fromNamespaceAndPath("shincolle", "textures/gui/medal_nemesis.png") };
    /**
     * Packed light with block and sky light both at maximum, so badges stay lit whatever the
     * surrounding light.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Compared with a squared distance, so badges stop showing beyond 40 blocks with no square
     * root taken.
     */
    private static final double MAX_DIST_SQR = 40.0 * 40.0;

    /** While set, no badges are drawn. */
    public static boolean suppress = false;

    private OriginalBadge() {}

    public static void render(PlayableShipEntity e, float partialTick,
            PoseStack pose, MultiBufferSource buffers, EntityRenderDispatcher disp)
    {
        if (suppress || e.isInvisible() || disp.camera == null) return;
        int stars = OriginalStars.of(e.getShipClass());
        if (stars <= 0) return;
        if (disp.distanceToSqr(e) > MAX_DIST_SQR) return;

        pose.pushPose();
        // Starts above the bounding box and adds 0.28 when the name tag shows, so the stars sit
        // above the name and not on it.
        float lift = e.getBbHeight() + 0.42F + (e.shouldShowName() ? 0.28F : 0.0F);
        pose.translate(0.0F, lift, 0.0F);
        pose.rotate(disp.camera.rotation());
        float s = 0.028F;
        // Rotating by the camera makes the quad face the viewer, and the negative Y scale flips
        // the axis, so local y from -size to 0 rises above the lift point. At 0.028, a 10-unit
        // star is about 0.28 blocks.
        pose.scale(s, -s, s);
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderTypes.text(STAR));

        float size = 10.0F, gap = 1.5F;
        // For 3 stars: total = 30 + 3 = 33, so the stars start at x = -16.5, -5 and 6.5 and the
        // last ends at 16.5, centring the row.
        float total = stars * size + (stars - 1) * gap;
        // Adding partialTick smooths the motion between ticks; the amplitude is 0.8 units and one
        // cycle takes about 78.5 ticks.
        float bob = (float) Math.sin((e.tickCount + partialTick) * 0.08F) * 0.8F;
        for (int i = 0; i < stars; ++i)
        {
            float x0 = -total / 2.0F + i * (size + gap);
            float x1 = x0 + size;
            float y0 = -size + bob;
            float y1 = 0.0F + bob;
            // Corners go top-left, bottom-left, bottom-right, top-right, with UVs on the matching
            // texture corners; white colour leaves the texture unchanged.
            vc.addVertex(m, x0, y0, 0.0F).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F).setLight(FULL_BRIGHT);
            vc.addVertex(m, x0, y1, 0.0F).setColor(255, 255, 255, 255).setUv(0.0F, 1.0F).setLight(FULL_BRIGHT);
            vc.addVertex(m, x1, y1, 0.0F).setColor(255, 255, 255, 255).setUv(1.0F, 1.0F).setLight(FULL_BRIGHT);
            vc.addVertex(m, x1, y0, 0.0F).setColor(255, 255, 255, 255).setUv(1.0F, 0.0F).setLight(FULL_BRIGHT);
        }
        pose.popPose();
    }

    public static void renderRank(BasicEntityShipHostile e, float partialTick,
            PoseStack pose, MultiBufferSource buffers, EntityRenderDispatcher disp)
    {
        // surrendered or wounded soldiers show no medal
        int medal = (e instanceof EntitySoldierMob sd && !sd.isSurrendered() && !sd.isWounded()) ? sd.medal() : 0;
        // The range check keeps an out-of-range medal value from indexing past the array.
        if (suppress || medal <= 0 || medal >= MEDALS.length || e.isInvisible() || !e.isAlive()
                || disp.camera == null || disp.distanceToSqr(e) > MAX_DIST_SQR)
        {
            return;
        }

        pose.pushPose();
        float lift = e.getBbHeight() + 0.42F + (e.shouldShowName() ? 0.28F : 0.0F);
        pose.translate(0.0F, lift, 0.0F);
        pose.rotate(disp.camera.rotation());
        float s = 0.028F;
        pose.scale(s, -s, s);
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderTypes.text(MEDALS[medal]));

        // One 13-unit square, centred on x, with its bottom edge at the lift point.
        float size = 13.0F;
        float x0 = -size / 2.0F, x1 = size / 2.0F, y0 = -size, y1 = 0.0F;
        vc.addVertex(m, x0, y0, 0.0F).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F).setLight(FULL_BRIGHT);
        vc.addVertex(m, x0, y1, 0.0F).setColor(255, 255, 255, 255).setUv(0.0F, 1.0F).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y1, 0.0F).setColor(255, 255, 255, 255).setUv(1.0F, 1.0F).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y0, 0.0F).setColor(255, 255, 255, 255).setUv(1.0F, 0.0F).setLight(FULL_BRIGHT);
        pose.popPose();
    }

}
