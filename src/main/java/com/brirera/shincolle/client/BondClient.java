package com.brirera.shincolle.client;

import com.brirera.shincolle.client.gui.BondScreen;
import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.Keyboard;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.story.Bond;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Client half of the ability system.
 *
 * <ul>
 *   <li><b>HUD.</b> A single slot left of the hotbar, shown only while the
 *       server reports the player as near.</li>
 *   <li><b>Cast.</b> The ability key asks the server to cast via
 *       {@link Bond#ABILITY}.</li>
 *   <li><b>Book.</b> Opens from a {@link Bond#DATA} packet flagged
 *       "Open", and only when no other screen is up.</li>
 * </ul>
 *
 * {@link #near} and readiness arrive with the same {@link Bond#DATA}
 * packet.
 */
@Environment(EnvType.CLIENT)
public final class BondClient {

    private static final Identifier TEX =
        Identifier.fromNamespaceAndPath("shincolle", "textures/gui/waypoint.png");

    /**
     * Set by init before the HUD is registered; the HUD reads it for the key legend.
     */
    public static KeyMapping KEY;

    private static boolean near;
    /** Whether the server reports the ability as able to fire. */
    private static boolean canFire;
    /**
     * Client game time at which the cooldown ends, rebuilt from each packet's remaining ticks.
     */
    private static long readyAt;
    /**
     * Far in the past, so the press flash never shows before the first press.
     */
    private static long usedAt = -1000;
    /**
     * Never below 1 once a packet arrives, because the HUD divides by it.
     */
    private static int cdMax = 60;

    private BondClient() {}

    public static void init() {
        KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.shincolle.ability", InputConstants.Type.KEYBOARD,
            Keyboard.toKey(21), LegacyClient.KEY_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Every queued press is drained. Presses made with a screen open or no level are
            // consumed and dropped, so they don't fire later.
            while (KEY.consumeClick()) {
                if (client.player == null || client.gui.screen() != null) {
                    continue;
                }
                if (client.level == null) {
                    continue;
                }
                // Stamped locally when the request is sent. It drives the outline flash whatever
                // the server answers.
                usedAt = client.level.getGameTime();
                ClientPlayNetworking.send(Bond.ABILITY, PacketByteBufs.empty());
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(Bond.DATA,
            (client, handler, buf, sender) -> {
                CompoundTag t = buf.readNbt();
                // The tag is read in the receiver, but the state change runs on the client thread.
                client.execute(() -> {
                    if (t == null || client.level == null) {
                        return;
                    }
                    near = t.getBooleanOr("Near", false);
                    canFire = t.getBooleanOr("CanFire", false);
                    // Cooldown is remaining ticks. Turning it into a local end time lets the HUD
                    // count down between packets. E.g. Cooldown 30 at game time 1000 gives readyAt
                    // 1030.
                    readyAt = client.level.getGameTime()
                        + t.getIntOr("Cooldown", 0);
                    cdMax = Math.max(1, t.getIntOr("CdMax", 60));
                    Screen screen = client.gui.screen();
                    // An open book is refreshed in place. A new one opens only on request, and
                    // only over no other screen.
                    if (screen instanceof BondScreen scr) {
                        scr.update(t);
                    } else if (t.getBooleanOr("Open", false)
                            && client.gui.screen() == null) {
                        client.gui.setScreen(new BondScreen(t));
                    }
                });
            });

        LegacyClient.hud("bond", BondClient::hud);
    }

    // =====================================================================
    // HUD
    // =====================================================================

    private static void hud(GuiGraphics g, float delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!near || mc.gui.hud.isHidden()) {
            return;
        }
        if (mc.player == null || mc.level == null
                || mc.player.isSpectator()) {
            return;
        }

        int size = 20;
        // The off-hand slot sits left of the hotbar when the main arm is right.
        boolean offhandLeft = !mc.player.getOffhandItem().isEmpty()
            && mc.player.getMainArm() == HumanoidArm.RIGHT;
        // 91 = half the hotbar width; 6 px gap; 29 px for a left-side off-hand slot.
        int x = g.guiWidth() / 2 - 91 - size - 6
            - (offhandLeft ? 29 : 0);
        // 1 px above the bottom, so the frame drawn 1 px outside still fits.
        int y = g.guiHeight() - size - 1;

        long now = mc.level.getGameTime();
        // Fraction of cooldown left. E.g. 30 ticks left of cdMax 60 gives 0.5; past readyAt it
        // clamps to 0.
        float cd = Math.max(0f, Math.min(1f, (readyAt - now) / (float) cdMax)); // 1 = full
        boolean ready = cd <= 0f;

        // Slot frame, then a body tinted by state: red when the ability
        // can't fire, warm when ready, grey while cooling down.
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xB0000000);
        int body = !canFire ? 0xC0501010
            : ready ? 0xC0503A10 : 0xC0202430;
        g.fill(x, y, x + size, y + size, body);

        // Icon, tinted with the same state.
        int icon = size - 2;
        g.pose().pushPose();
        g.pose().translate(x + 1, y + 1, 0);
        // Shrinks the 64 px source square to the 18 px icon, about 0.28.
        float s = icon / 64f;
        g.pose().scale(s, s, 1f);
        if (!canFire) {
            g.setColor(1f, 0.30f, 0.30f, 1f);
        } else if (ready) {
            g.setColor(1f, 0.85f, 0.35f, 1f);
        } else {
            g.setColor(0.60f, 0.60f, 0.66f, 1f);
        }
        g.blit(TEX, 0, 0,
            192, 0, 64, 64, 512, 128);
        // The tint is reset so later draws are not coloured.
        g.setColor(1f, 1f, 1f, 1f);
        g.pose().popPose();

        // Cooldown darkening that drains from the top.
        if (!ready) {
            // E.g. cd 0.5 darkens the top 10 of 20 px.
            int sweep = (int) (size * cd);
            g.fill(x, y, x + size, y + sweep, 0x90000000);
        }

        // Short outline flash for a few ticks after the key is pressed.
        if (now - usedAt < 4) {
            g.renderOutline(x - 1, y - 1, size + 2, size + 2,
                0xFFFFD24A);
        }

        // Key legend, bottom-right; read live so a rebind shows at once.
        String key = KEY.getTranslatedKeyMessage().getString();
        // Right-aligned to the slot's right edge, 8 px up from its bottom.
        g.drawString(mc.font, key,
            x + size - mc.font.width(key), y + size - 8, 0xFFFFFFFF);
    }
}
