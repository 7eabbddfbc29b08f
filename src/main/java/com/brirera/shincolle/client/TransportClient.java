/*
 * Draws a full-screen sky transition while the player rides a transport plane in its cruise stage,
 * and fades it out afterwards. A client tick callback keeps three game-time stamps and the last
 * stage it saw. The HUD callback reads only cruiseStart and lastCruise to derive its alpha, so the
 * overlay stays opaque only while the tick keeps advancing lastCruise.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.entity.other.EntityTransportPlane;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * 乘坐运输机巡航 (stage 3) 期间的满屏天空转场 HUD, 离开巡航后淡出.
 */
@Environment(EnvType.CLIENT)
public final class TransportClient {

    /**
     * Starts far in the past, so the fade-out term in hud is negative and nothing is drawn before
     * the first cruise.
     */
    private static long cruiseStart = -100_000L;
    private static long lastCruise = -100_000L;
    private static long lastSeat = -100_000L;
    private static int lastStage = -1;

    private TransportClient() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.player == null || mc.level == null) return;
            long now = mc.level.getGameTime();
            Entity vehicle = mc.player.getVehicle();
            if (vehicle instanceof EntityTransportPlane pl) {
                int st = pl.stage();
                if (st == EntityTransportPlane.CRUISE) {
                    // cruiseStart is set only on the tick that cruise begins, so the fade-in
                    // counts from entry; for example, 4 ticks later t/8 is 0.5.
                    if (lastStage != EntityTransportPlane.CRUISE) cruiseStart = now;
                    lastCruise = now;
                    lastSeat = now;
                }
                lastStage = st;
            } else if (lastStage == EntityTransportPlane.CRUISE && !mc.player.onGround() && now - lastSeat < 40) {
                // 刚离座且仍在空中: 保持转场
                lastCruise = now;
            } else {
                // This covers every other case, such as landing or riding something else; it
                // resets lastStage so the grace branch can't fire again, and lastCruise stops
                // advancing so the overlay fades.
                lastStage = -1;
            }
        });
        LegacyClient.hud("transport", TransportClient::hud);
    }

    private static void hud(GuiGraphics g, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        float t = now - cruiseStart + partial;
        // Alpha is the smaller of an 8-tick fade-in since cruiseStart and a 10-tick fade-out since
        // lastCruise; for example, 5 ticks after the last cruise tick the second term is 1 - 5/10
        // = 0.5.
        float a = Math.min(t / 8f, 1f - (now - lastCruise + partial) / 10f);
        if (t < 0 || a <= 0) return;
        // a is clamped to 0..1, scaled to a byte and shifted into the alpha bits of the ARGB
        // colour.
        int al = (int) (Math.max(0, Math.min(1, a)) * 255) << 24;
        int w = g.guiWidth(), h = g.guiHeight();
        g.fillGradient(0, 0, w, h, al | 0x6FB4E8, al | 0xF2F6FA);
        // 云朵剪影, 缓漂
        for (int i = 0; i < 6; i++) {
            // Cloud i starts at offset i*97 and drifts right at 6+i units per tick; it wraps over
            // a span of w+120 and is shifted by -60, so it enters and leaves off screen.
            float x = ((i * 97 + t * (6 + i)) % (w + 120)) - 60;
            int y = (int) (h * (0.18f + i * 0.12f));
            int cw = 50 + (i * 23) % 40;
            g.fill((int) x, y, (int) x + cw, y + 10, (int) (Math.max(0, Math.min(1, a)) * 190) << 24 | 0xFFFFFF);
            g.fill((int) x + 10, y - 6, (int) x + cw - 12, y, (int) (Math.max(0, Math.min(1, a)) * 190) << 24 | 0xFFFFFF);
        }
        Component text = Component.literal("✈ ").append(Component.translatable("gui.shincolle:transport.flying"));
        // The push and pop limit the centred 1.6x scale to this label.
        g.pose().pushPose();
        g.pose().translate(w / 2f, h / 2f - 8, 0);
        g.pose().scale(1.6f, 1.6f, 1f);
        g.drawCenteredString(mc.font, text, 0, 0, Math.max(8, (int) (Math.max(0, Math.min(1, a)) * 255)) << 24 | 0x1C3550);
        g.pose().popPose();
    }
}
