package com.brirera.shincolle.client;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Client side of the story waypoint: a HUD pin with distance, counters,
 *  needed item and a fading title, plus an in-world beacon beam. */
@Environment(EnvType.CLIENT)
public final class WaypointClient {

    /**
     * The sheet is 512×128, so it holds 8 columns and 2 rows of 64px cells.
     */
    private static final Identifier TEX =
            Identifier.fromNamespaceAndPath("shincolle", "textures/gui/waypoint.png");
    private static final int CELL = 64;
    private static final int TEX_W = 512, TEX_H = 128;
    private static final float PIN = 22f;
    private static final float TIP_AT = 0.9453125f; // pin tip, as a fraction of the pin size
    /**
     * Centre of the pin's ball, as a fraction of the pin size; with PIN 22 it sits about 8.9px
     * below the pin's top and the tip about 20.8px below.
     */
    private static final float BALL_AT = 0.40625f;

    private static boolean active;
    private static int x, y, z;
    private static int faction;
    /**
     * For left, prog and timer, -1 means "not sent" and hides that element; 0 is a real value.
     */
    private static int left = -1, prog = -1, icon, timer = -1, npc;
    private static ItemStack need = ItemStack.EMPTY;
    private static int needCount;
    private static String dim = "";
    private static Component label = Component.empty();
    private static String lastLabel = "";
    /**
     * Set far in the past so no title shows until a label arrives.
     */
    private static long shownAt = -100000L;

    // Camera state captured during level rendering, used by the HUD pass
    // to project the waypoint onto the screen.
    private static final Matrix4f VIEW = new Matrix4f(), PROJ = new Matrix4f();
    private static Vec3 cam = Vec3.ZERO;
    private static boolean framed;

    private WaypointClient() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(StoryHelper.WAYPOINT, (mc, h, buf, s) -> {
            CompoundTag t = buf.readNbt();
            // The packet is read here, but the fields are written on the client thread so the
            // render passes see a consistent state.
            mc.execute(() -> {
                if (t == null) return;
                active = t.getBooleanOr("Active", false);
                // Clearing lastLabel makes the same label fade in again when the waypoint comes
                // back.
                if (!active) { lastLabel = ""; return; }
                x = t.getIntOr("X", 0);
                y = t.getIntOr("Y", 0);
                z = t.getIntOr("Z", 0);
                dim = t.getStringOr("Dim", "");
                faction = t.getIntOr("Faction", 0);
                // A missing key gives -1 and a present 0 stays 0, so contains() is checked before
                // reading.
                left = t.contains("Left") ? t.getIntOr("Left", 0) : -1;
                prog = t.contains("Prog") ? t.getIntOr("Prog", 0) : -1;
                timer = t.contains("Timer") ? t.getIntOr("Timer", 0) : -1;
                icon = t.getIntOr("Icon", 0);
                npc = t.getIntOr("Npc", 0);
                need = t.contains("Item")
                        ? new ItemStack(BuiltInRegistries.ITEM.getValue(
                                Identifier.parse(t.getStringOr("Item", "")))) : ItemStack.EMPTY;
                needCount = t.getIntOr("Count", 0);
                String json = t.getStringOr("Label", "");
                label = StoryHelper.text(json);
                // The title timer restarts only when the label text changes, not on every update.
                if (!json.equals(lastLabel)) { lastLabel = json; shownAt = System.currentTimeMillis(); }
            });
        });
        LegacyClient.hud("waypoint", WaypointClient::hud);
        // Captures the camera for the HUD, then submits the beam; a failure
        // in one part does not affect the other.
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelRenderEvents.CollectSubmits) ctx -> {
            try {
                CameraRenderState c = ctx.levelState().cameraRenderState;
                VIEW.set(c.viewRotationMatrix);
                PROJ.set(c.projectionMatrix);
                cam = c.pos;
                // Set only after all three values are captured, so marker() never projects with a
                // half-updated camera.
                framed = true;
            } catch (Throwable e) {
                // marker() draws nothing until a later frame captures the camera again.
                framed = false;
            }
            try {
                // If this frame's capture failed, the beam uses the camera position from the last
                // frame that succeeded.
                beam(ctx.poseStack(), ctx.submitNodeCollector(), cam, ctx.levelState().worldPartialTicks);
            } catch (Throwable ignored) {
                // a failed beam is skipped for this frame
            }
        });
    }

    private static boolean here(Minecraft mc) {
        return active && mc.level != null && mc.player != null
                && mc.level.dimension().identifier().toString().equals(dim);
    }

    private static int color() {
        return faction == FactionHelper.ABYSSAL ? 0xE04050 : 0x5AA0FF;
    }

    // --- HUD pin ------------------------------------------------------

    private static void hud(GuiGraphics g, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (!here(mc) || mc.gui.hud.isHidden()) return;
        try {
            marker(g, mc, pt);
            title(g, mc);
        } finally {
            // reset the tint even if drawing failed
            g.setColor(1f, 1f, 1f, 1f);
        }
    }

    /** Shows the waypoint label at the top of the screen for five seconds
     *  after it changes, fading out over the last second. */
    private static void title(GuiGraphics g, Minecraft mc) {
        long t = System.currentTimeMillis() - shownAt;
        if (t > 5000L) return;
        // Example: at t = 4500 ms, a = 0.5; at 5000 ms, a = 0.
        float a = t < 4000L ? 1f : 1f - (t - 4000L) / 1000f;
        String name = mc.font.plainSubstrByWidth(label.getString(), g.guiWidth() - 60);
        int w = mc.font.width(name);
        int cx = g.guiWidth() / 2;
        int ty = 32;
        g.fill(cx - w / 2 - 8, ty - 5, cx + w / 2 + 8, ty + 13, (int) (a * 160f) << 24);
        g.drawString(mc.font, name, cx - w / 2, ty,
                Math.max(8, (int) (a * 255f)) << 24 | color());
    }

    private static Entity person(Minecraft mc) {
        return npc > 0 && mc.level != null ? mc.level.getEntity(npc) : null;
    }

    /** Draws one 64px cell of the sheet at (x, y), scaled to size × size;
     *  col/row in cells. */
    private static void cell(GuiGraphics g, float x, float y, float size, int col, int row) {
        GuiGraphics.Pose ps = g.pose();
        ps.pushPose();
        ps.translate(x, y, 0f);
        // Example: PIN 22 gives k = 22/64, about 0.34.
        float k = size / CELL;
        ps.scale(k, k, 1f);
        g.blit(TEX, 0, 0, col * CELL, row * CELL, CELL, CELL, TEX_W, TEX_H);
        ps.popPose();
    }

    private static void marker(GuiGraphics g, Minecraft mc, float tick) {
        if (!framed) return;
        int sw = g.guiWidth(), sh = g.guiHeight();

        // Follow the NPC's head when it is loaded, otherwise point above the block.
        Entity who = person(mc);
        // With no NPC the pin points 2.5 blocks above the block's centre.
        double wx = x + 0.5, wy = y + 2.5, wz = z + 0.5;
        if (who != null) {
            wx = Mth.lerp(tick, who.xo, who.getX());
            // a little higher when a name tag is shown
            wy = Mth.lerp(tick, who.yo, who.getY()) + who.getBbHeight()
                    + (who.shouldShowName() ? 0.8 : 0.3);
            wz = Mth.lerp(tick, who.zo, who.getZ());
        }

        // World point -> view space -> clip space; a small or negative w
        // means the point is behind the camera.
        Vector4f eye = new Vector4f((float) (wx - cam.x), (float) (wy - cam.y),
                (float) (wz - cam.z), 1f);
        VIEW.transform(eye);
        Vector4f clip = new Vector4f(eye);
        PROJ.transform(clip);
        boolean behind = clip.w() < 0.05f;
        // Clamping w avoids dividing by zero. Using its absolute value keeps points behind the
        // camera from mirroring across the centre.
        float w = Math.max(0.05f, Math.abs(clip.w()));
        // Maps x/w from -1..1 to 0..sw; for example, x/w = 0 gives sw/2.
        float sx = (clip.x() / w * 0.5f + 0.5f) * sw;
        // Screen y grows downward, so clip y is flipped.
        float sy = (0.5f - clip.y() / w * 0.5f) * sh;

        // Screen margins; a pin outside them is clamped to the box edge.
        float m = 24f;
        // The top margin is smaller when following an NPC, because the pin then sits higher.
        float top = who != null ? 6f : 26f;
        float bottom = sh - 56f;
        float cx = sw / 2f, cy = sh / 2f;
        boolean off = behind || sx < m || sx > sw - m || sy < top || sy > bottom;
        float angle = 0f;
        if (off) {
            // Push the pin to the box edge along its direction from the
            // centre; behind the camera the view-space direction is used.
            float dx = eye.x(), dy = -eye.y();
            if (!behind) {
                dx = sx - cx;
                dy = sy - cy;
            } else if (Math.abs(dx) < 0.25f * Math.abs(eye.z()) && Math.abs(dy) < 0.25f * Math.abs(eye.z())) {
                // almost straight behind: point down
                dy = Math.abs(eye.z());
            }
            // A zero component gives MAX_VALUE, so the other axis decides. Example: sw = 400 and
            // dx = 100 give kx = 1.76, which puts sx at 376 = sw - m.
            float kx = Math.abs(dx) < 0.001f ? Float.MAX_VALUE
                    : (dx > 0 ? sw - m - cx : cx - m) / Math.abs(dx);
            float ky = Math.abs(dy) < 0.001f ? Float.MAX_VALUE
                    : (dy > 0 ? bottom - cy : cy - top) / Math.abs(dy);
            float k = Math.min(kx, ky);
            sx = cx + dx * k;
            sy = cy + dy * k;
            // Screen y points down, so a positive angle turns clockwise.
            angle = (float) Math.atan2(dy, dx);
        }

        int col = color();
        float r = (col >> 16 & 255) / 255f, gr = (col >> 8 & 255) / 255f, b = (col & 255) / 255f;

        // Fade the pin out when close to a followed NPC.
        double dx = wx - mc.player.getX(), dz = wz - mc.player.getZ();
        // Horizontal distance only; height difference is ignored in both the fade and the shown
        // metres.
        double dist = Math.sqrt(dx * dx + dz * dz);
        float alpha = who == null ? 1f
                : Mth.clamp((float) ((dist - 2.5) / 2.0), 0f, 1f);
        if (alpha <= 0f) return;

        // Dim the pin when it sits over the crosshair.
        if (!off && Math.abs(sx - cx) < 14 && Math.abs(sy - 11 - cy) < 15.4f) alpha *= 0.75f;

        GuiGraphics.Pose ps = g.pose();
        // px/tip: where the pin's tip is drawn.
        float px = sx;
        float tip = sy;
        if (off) {
            // Off screen: an arrow at the edge, with the pin pulled back behind it.
            ps.pushPose();
            ps.translate(sx, sy, 0f);
            ps.rotate(Axis.ZP.rotation(angle));
            g.setColor(r, gr, b, alpha);
            cell(g, -9f, -9f, 18f, 2, 0);
            ps.popPose();
            // The pin moves 18px back from the arrow. The tip is shifted so the ball, not the tip,
            // lands on that point.
            px = sx - Mth.cos(angle) * 18f;
            tip = sy - Mth.sin(angle) * 18f + PIN * (TIP_AT - BALL_AT);
        }
        // Top-left corner of the pin cell, chosen so its tip lands on (px, tip).
        float x0 = px - PIN / 2, y0 = tip - PIN * TIP_AT;

        g.setColor(1f, 1f, 1f, alpha);
        // Draw order gives the layering: white backing, then the tinted pin, then the icon on top.
        cell(g, x0, y0, PIN, 1, 0);
        g.setColor(r, gr, b, alpha);
        cell(g, x0, y0, PIN, 0, 0);
        g.setColor(1f, 1f, 1f, alpha);
        // Icons 8-10 sit on row 0, the others on row 1.
        if (icon == 8) cell(g, x0, y0, PIN, 4, 0);
        else if (icon == 9) cell(g, x0, y0, PIN, 5, 0);
        else if (icon == 10) cell(g, x0, y0, PIN, 6, 0);
        else cell(g, x0, y0, PIN, Math.max(0, Math.min(7, icon)), 1);
        // reset the tint
        g.setColor(1f, 1f, 1f, 1f);

        // Countdown badge, or else the remaining count, at the pin's right.
        int a = Math.max(8, (int) (alpha * 255f)) << 24;
        if (timer >= 0) {
            // Timer is shown as minutes:seconds, e.g. 125 gives "2:05"; at 0 only "!" is shown. It
            // turns red at 20 or below.
            String n = timer > 0 ? String.format("\u2708 %d:%02d", timer / 60, timer % 60) : "\u2708!";
            int bx = (int) (px + PIN * 0.32f), by = (int) (y0 - 1);
            int nw = mc.font.width(n);
            g.fill(bx - 2, by - 2, bx + nw + 2, by + 9, (int) (alpha * 192f) << 24 | 0x302000);
            g.drawString(mc.font, n, bx, by, a | (timer > 20 ? 0xFFC040 : 0xFF5040));
        } else if (left >= 0) {
            String n = String.valueOf(left);
            int bx = (int) (px + PIN * 0.32f), by = (int) (y0 - 1);
            int nw = mc.font.width(n);
            g.fill(bx - 2, by - 2, bx + nw + 2, by + 9, (int) (alpha * 192f) << 24 | 0x300000);
            g.drawString(mc.font, n, bx, by, a | 0xFF6060);
        }
        // Needed item at the pin's left, with carried/needed count; green
        // once enough is carried.
        if (!need.isEmpty() && mc.player != null) {
            // Counts by item type only, so stacks with other components also count.
            int have = mc.player.getInventory().countItem(need.getItem());
            int ix = (int) (px - PIN * 0.32f) - 18, iy = (int) y0 - 2;
            g.renderItem(need, ix, iy);
            String c = have + "/" + needCount;
            g.drawString(mc.font, c, ix - 3 - mc.font.width(c), iy + 4,
                    a | (have >= needCount ? 0x7CFC7C : 0xFFFFFF));
        }
        // Distance and progress bar under the pin, or on the side away from
        // the arrow when off screen.
        String d = (int) dist + " m";
        int ix = (int) px, iy = (int) tip + 2;
        if (off) {
            float ox = -Mth.cos(angle), oy = -Mth.sin(angle);
            float ball = tip - PIN * (TIP_AT - BALL_AT);
            // The text is pushed out by half its width along x, so wide distances don't overlap
            // the pin.
            ix = (int) (px + ox * (15.4f + mc.font.width(d) / 2f * Math.abs(ox)));
            iy = (int) (ball + oy * PIN * 0.75f - 4f);
        }
        g.drawString(mc.font, d, ix - mc.font.width(d) / 2, iy, a | 0xFFFFFF);
        if (prog >= 0) {
            int bw = 28, by = iy + 11;
            g.fill(ix - bw / 2 - 1, by - 1, ix + bw / 2 + 1, by + 3, (int) (alpha * 176f) << 24);
            // Example: prog 50 fills 14 of the 28px; values above 100 fill the whole bar.
            g.fill(ix - bw / 2, by, ix - bw / 2 + bw * Math.min(100, prog) / 100, by + 2, a | col);
        }
    }

    // --- in-world beam -------------------------------------------------

    private static void beam(PoseStack pose, SubmitNodeCollector buffers, Vec3 cam, float tick) {
        Minecraft mc = Minecraft.getInstance();
        if (!here(mc) || pose == null || buffers == null) return;

        // Clamp to reach so the beacon appears on the horizon when far away.
        double bx = x + 0.5, bz = z + 0.5;
        double dx = bx - cam.x, dz = bz - cam.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Example: render distance 12 gives 12 × 16 - 24 = 168 blocks; the floor is 48.
        double reach = Math.max(48, mc.options.getEffectiveRenderDistance() * 16 - 24);
        // The beam is moved toward the camera along the same direction, so it stays inside the
        // rendered area.
        if (d > reach) { bx = cam.x + dx / d * reach; bz = cam.z + dz / d * reach; }
        // Uses the unclamped distance, so only a truly nearby waypoint hides the beam.
        if (d < 6.0) return; // too close

        // No beam when the followed NPC is within 64 blocks.
        Entity who = person(mc);
        if (who != null && who.distanceToSqr(cam) < 64 * 64) return;

        // Beam colour by faction.
        int col = faction == FactionHelper.ABYSSAL ? ARGB.colorFromFloat(1f, 1f, 0.35f, 0.4f)
                : ARGB.colorFromFloat(1f, 0.4f, 0.7f, 1f);
        int base = mc.level.getMinY();
        pose.pushPose();
        // The beacon beam is drawn centred half a block into its block, so 0.5 is taken off to
        // centre it on bx, bz.
        pose.translate(bx - 0.5 - cam.x, base - cam.y, bz - 0.5 - cam.z);
        // Vanilla beacon beam from the world bottom to the top.
        BeaconRenderer.submitBeaconBeam(pose, buffers,
                BeaconRenderer.BEAM_LOCATION, 1f,
                Math.floorMod(mc.level.getGameTime(), 40) + tick, 0,
                mc.level.getMaxY() + 1 - base, col, 0.25f, 0.4f);
        pose.popPose();
    }
}
