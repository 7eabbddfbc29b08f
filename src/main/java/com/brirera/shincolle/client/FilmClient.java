package com.brirera.shincolle.client;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.init.MachineSounds;
import com.brirera.shincolle.story.Film;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Client half of the cutscene system.
 *
 * <p>What a scene changes is how the game is presented —</p>
 * <ul>
 *   <li>the camera forced to first-person and the vanilla HUD hidden
 *       behind a pair of black bars that slide in,</li>
 *   <li>an eyelid overlay that closes and opens the view,</li>
 *   <li>title cards and sub-titles in the bar strips.</li>
 * </ul>
 *
 * <p>All of this is pure presentation driven by {@link Film#DATA}
 * frames. With no scene active every hook falls straight through.</p>
 */
@Environment(EnvType.CLIENT)
public final class FilmClient {

    /** How long the bars take to slide in / out, in ticks. */
    private static final int SLIDE = 20;
    /** How long a title card lasts, in ticks. */
    private static final int CARD = 110;

    // --- eye phases ----------------------------------------------------
    /** No eye overlay. */
    private static final int OPEN = 0;
    /** Lids coming down. */
    private static final int CLOSING = 1;
    /** Fully shut, held until told otherwise. */
    private static final int CLOSED = 2;
    /** Lids coming up. */
    private static final int OPENING = 3;

    private static boolean active;
    /**
     * Client tick count. Every timestamp in this class is measured in it, not in world time.
     */
    private static long ticks;
    /** When {@link #active} last changed, for the slide. */
    private static long changed = -1000;
    /**
     * Camera to restore when the scene ends; null when none is saved.
     */
    private static CameraType before;

    /** Live sub-title line (null = none) and the title card. */
    private static Component line;
    private static Component who;
    private static Component card;
    private static long lineAt;
    private static long cardAt;
    /**
     * How long the live line lasts; at least 20 ticks.
     */
    private static int lineTicks;

    // --- eye state -----------------------------------------------------
    private static int eyes = OPEN;
    /**
     * Never 0, because open() divides by it.
     */
    private static int eyesLen = 1;
    private static long eyesAt;
    /** Closing with a struggle curve (false = slow shut, true = writhe). */
    private static boolean struggle;

    private FilmClient() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(Film.DATA,
            (client, handler, buf, sender) -> {
                CompoundTag t = buf.readNbt();
                client.execute(() -> {
                    if (t != null) {
                        handle(t);
                    }
                });
            });

        ClientTickEvents.END_CLIENT_TICK.register(FilmClient::tick);

        HudElementRegistry.addLast(
            Identifier.fromNamespaceAndPath("shincolle", "film"),
            FilmClient::render);
        // The live HUD stays out of the way while a cutscene owns the
        // screen.
        for (Identifier e : List.of(
                VanillaHudElements.CROSSHAIR,
                VanillaHudElements.HOTBAR,
                VanillaHudElements.ARMOR_BAR,
                VanillaHudElements.HEALTH_BAR,
                VanillaHudElements.FOOD_BAR,
                VanillaHudElements.AIR_BAR,
                VanillaHudElements.MOUNT_HEALTH,
                VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL,
                VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.MOB_EFFECTS,
                VanillaHudElements.BOSS_BAR,
                VanillaHudElements.SCOREBOARD,
                VanillaHudElements.OVERLAY_MESSAGE,
                VanillaHudElements.CHAT)) {
            HudElementRegistry.replaceElement(e, FilmClient::hidden);
        }

        // Leaving the server must not leave the camera wrong.
        ClientPlayConnectionEvents.DISCONNECT.register(
            (handler, client) -> clear());
    }

    public static boolean active() {
        return active;
    }

    /** True while a scene is active or its bars are still sliding out. */
    public static boolean showing() {
        return active || ticks - changed < SLIDE;
    }

    // =====================================================================
    // Network
    // =====================================================================

    private static void handle(CompoundTag t) {
        // Do: 1 starts a scene, 2 ends it, 3 sets a sub-title line, 4 a title card, 5 moves the
        // eye. Any other value is ignored.
        switch (t.getIntOr("Do", 0)) {
            case 1 -> begin();
            case 2 -> end();
            case 3 -> {
                line = text(t, "Text");
                who = t.contains("Who") ? text(t, "Who") : null;
                lineAt = ticks;
                // Defaults to 60 ticks. Values under 20 are raised so the 6-tick fade in and
                // 8-tick fade out still fit.
                lineTicks = Math.max(20, t.getIntOr("Ticks", 60));
                // Riding a transport plane, a new line comes in over the
                // radio with a squelch.
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null
                        && mc.player.getVehicle()
                            instanceof EntityTransportPlane) {
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        MachineSounds.RADIO_SQUELCH, 1.0F, 0.8F));
                }
            }
            case 4 -> {
                card = text(t, "Text").copy().withStyle(ChatFormatting.BOLD);
                cardAt = ticks;
            }
            case 5 -> {
                // A missing Open flag means opening. Either way the curve starts over from this
                // tick.
                eyes = t.getBooleanOr("Open", true) ? OPENING : CLOSING;
                struggle = t.getBooleanOr("Struggle", false);
                eyesAt = ticks;
                eyesLen = Math.max(1, t.getIntOr("Ticks", 40));
            }
            default -> { }
        }
    }

    private static Component text(CompoundTag t, String key) {
        String json = t.getStringOr(key, "");
        // An absent key reads as empty and gives an empty component.
        if (json.isEmpty()) {
            return Component.empty();
        }
        try {
            Component c = LegacyEffects.fromJson(json);
            // Text that doesn't parse as a component is shown as it stands.
            return c == null ? Component.literal(json) : c;
        } catch (RuntimeException ignored) {
            return Component.literal(json);
        }
    }

    private static void begin() {
        Minecraft mc = Minecraft.getInstance();
        // A begin during a scene keeps the saved camera and the slide start. It only clears the
        // text and forces first-person again.
        if (!active) {
            active = true;
            changed = ticks;
            // Remember the player's camera once, so a scene that follows
            // another keeps the original.
            before = mc.options.getCameraType();
        }
        line = null;
        card = null;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // A cutscene never leaves the player using an item or an inventory.
        if (mc.player != null) {
            if (mc.player.isUsingItem() && mc.gameMode != null) {
                mc.gameMode.releaseUsingItem(mc.player);
            }
            if (mc.gui.screen() instanceof AbstractContainerScreen) {
                mc.player.closeContainer();
            }
        }
    }

    private static void end() {
        if (active) {
            active = false;
            changed = ticks;
            if (before != null) {
                Minecraft.getInstance().options.setCameraType(before);
            }
        }
        // Cleared even when no scene was active, so a stale camera can't be restored later.
        before = null;
        line = null;
        card = null;
        // A closing or closed eye is dropped when the scene ends.
        if (eyes == CLOSED || eyes == CLOSING) {
            eyes = OPEN;
        }
    }

    public static void clear() {
        if (active && before != null) {
            Minecraft.getInstance().options.setCameraType(before);
        }
        active = false;
        // Unlike end, there is no slide-out: with changed far back, showing() turns false at once.
        changed = -1000;
        before = null;
        line = null;
        card = null;
        eyes = OPEN;
    }

    // =====================================================================
    // Tick
    // =====================================================================

    private static void tick(Minecraft mc) {
        // Eye timing and both slides run off this counter, so they advance only while client ticks
        // do.
        ticks++;
        // Opening a container mid-scene would leave the bars over a GUI;
        // the scene owns the screen until it closes.
        if (active && mc.player != null
                && mc.gui.screen() instanceof AbstractContainerScreen) {
            mc.player.closeContainer();
        }
        // CLOSED holds until the next eye command; it has no timeout.
        if (eyes == CLOSING && ticks - eyesAt >= eyesLen) {
            eyes = CLOSED;
        } else if (eyes == OPENING && ticks - eyesAt >= eyesLen) {
            eyes = OPEN;
        }
    }

    /**
     * Wraps a vanilla element so it draws only when no scene is showing, including while the bars
     * slide out.
     */
    private static HudElement hidden(HudElement element) {
        return (g, delta) -> {
            if (!showing()) {
                element.extractRenderState(g, delta);
            }
        };
    }

    // =====================================================================
    // Render
    // =====================================================================

    /** Height of one letterbox bar, in scaled pixels. */
    private static int bar(int height) {
        // 12% of the height, at least 18 px. E.g. 240 gives 29; 100 gives 18.
        return Math.max(18, Math.round(height * 0.12F));
    }

    private static float ease(float x) {
        x = Mth.clamp(x, 0F, 1F);
        // Smoothstep: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends.
        return x * x * (3.0F - 2.0F * x);
    }

    public static void render(GuiGraphicsExtractor ex, DeltaTracker delta) {
        GuiGraphics g = new GuiGraphics(ex);
        Minecraft mc = Minecraft.getInstance();
        int w = g.guiWidth();
        int h = g.guiHeight();
        float partial = delta.getGameTimeDeltaPartialTick(false);

        // The eye runs on its own, with or without a scene behind it.
        eyes(g, w, h, partial);

        // Bars and text go on top of the eye drawn above.
        if (!showing()) {
            return;
        }
        float since =
            Mth.clamp((ticks - changed + partial) / SLIDE, 0F, 1F);
        int bar = bar(h);
        // The bars grow in while active and shrink after. E.g. 10 ticks after a change with a 29
        // px bar: since 0.5, ease 0.5, cut 15.
        int cut = Math.round(bar * ease(active ? since : 1.0F - since));
        if (cut > 0) {
            g.fill(0, 0, w, cut, 0xFF000000);
            g.fill(0, h - cut, w, h, 0xFF000000);
        }
        // Once a scene ends, only the bars keep sliding; the text stops at once.
        if (!active) {
            return;
        }

        if (card != null) {
            card(g, mc.font, card, w, h, bar, partial);
        }
        if (line != null) {
            subtitle(g, mc.font, w, h, bar, partial);
        }
    }

    /** Fades a title in, holds it, and lets it go. */
    private static void card(GuiGraphics g, Font font, Component text,
                             int w, int h, int bar, float partial) {
        float age = ticks - cardAt + partial;
        float alpha = Mth.clamp(
            Math.min(age / 15.0F, (CARD - age) / 20.0F), 0F, 1F);
        if (alpha <= 0.02F) {
            return;
        }
        int tw = Math.max(1, font.width(text));
        // Up to 1.6×, smaller when needed to fit the width less 32 px. tw is at least 1, so this
        // never divides by zero.
        float scale = Math.min(1.6F, (w - 32F) / tw);
        // 22% of the way down the space between the bars.
        int y = bar + Math.round((h - 2 * bar) * 0.22F);
        int band = Math.round(font.lineHeight * scale) + 14;
        g.fill(0, y - band / 2, w, y + band / 2,
            ((int) (alpha * 128)) << 24);
        g.pose().pushPose();
        g.pose().translate(w / 2.0F, y, 0);
        g.pose().scale(scale, scale, 1.0F);
        // << binds tighter than |, so the alpha lands in the top byte above the colour.
        g.drawString(font, text, -tw / 2, -font.lineHeight / 2,
            0xE9C46A | Math.max(8, (int) (alpha * 255)) << 24);
        g.pose().popPose();
    }

    /** Settles a line of sub-title into the lower bar. */
    private static void subtitle(GuiGraphics g, Font font,
                                 int w, int h, int bar, float partial) {
        float age = ticks - lineAt + partial;
        float alpha = Mth.clamp(
            Math.min(age / 6.0F, (lineTicks - age) / 8.0F), 0F, 1F);
        if (alpha <= 0.02F) {
            return;
        }
        Component full = who == null ? line : Component.empty()
            .append(who.copy().withStyle(ChatFormatting.GOLD))
            .append(Component.literal(": "))
            .append(line);
        java.util.List<FormattedCharSequence> rows =
            font.split(full, Math.max(80, w - 40));
        int a = Math.max(8, (int) (alpha * 255)) << 24;
        // Centres the rows vertically in the lower bar, at least 2 px below its top.
        int y0 = h - bar + Math.max(2,
            (bar - rows.size() * (font.lineHeight + 1)) / 2);
        // At most two rows are drawn.
        for (int i = 0; i < rows.size() && i < 2; i++) {
            FormattedCharSequence r = rows.get(i);
            g.drawString(font, r, (w - font.width(r)) / 2,
                y0 + i * (font.lineHeight + 1), a | 0xFFFFFF);
        }
    }

    // =====================================================================
    // Eye
    // =====================================================================

    private static void eyes(GuiGraphics g, int w, int h, float partial) {
        if (eyes == OPEN) {
            return;
        }
        float open = open(partial);
        // Effectively shut: solid black, skipping the per-row lids.
        if (open <= 0.001F) {
            g.fill(0, 0, w, h, 0xFF000000);
            return;
        }
        lids(g, w, h, open);
        // Darken the picture as the eye closes.
        int dark = (int) ((1.0F - open) * 170);
        if (dark > 0) {
            g.fill(0, 0, w, h, dark << 24);
        }
    }

    /** How far the eye is open, 0 (shut) to 1 (full). */
    private static float open(float partial) {
        // Fraction of the phase done. E.g. eyesLen 40 and 10 ticks in gives 0.25.
        float t = Mth.clamp((ticks - eyesAt + partial) / eyesLen, 0F, 1F);
        return switch (eyes) {
            case CLOSING -> struggle ? struggling(t) : 1.0F - ease(t);
            case CLOSED -> 0;
            case OPENING -> opening(t);
            default -> 1;
        };
    }

    /** Closing that fights back: dips, half-reopens twice, then shuts. */
    private static float struggling(float t) {
        // Each piece starts where the last ended: 1 → 0.38 → 0.68 → 0.13 → 0.30 → 0.
        if (t < 0.25F) {
            return 1.0F - 0.62F * ease(t / 0.25F);
        } else if (t < 0.40F) {
            return 0.38F + 0.30F * ease((t - 0.25F) / 0.15F);
        } else if (t < 0.62F) {
            return 0.68F - 0.55F * ease((t - 0.40F) / 0.22F);
        } else if (t < 0.74F) {
            return 0.13F + 0.17F * ease((t - 0.62F) / 0.12F);
        } else {
            return 0.30F * (1.0F - ease((t - 0.74F) / 0.26F));
        }
    }

    /** Opening: part way up, a blink, then fully open. */
    private static float opening(float t) {
        // Goes 0 → 0.42, dips to 0.12 at t 0.475 and back to 0.42, then rises to 1.
        if (t < 0.40F) {
            return 0.42F * ease(t / 0.40F);
        } else if (t < 0.55F) {
            return 0.42F
                - 0.30F * (float) Math.sin((t - 0.40F) / 0.15F * Math.PI);
        } else {
            return 0.42F + 0.58F * ease((t - 0.55F) / 0.45F);
        }
    }

    /** Blacks out everything outside an elliptical eye opening, with a
     *  feathered edge, one row at a time. */
    private static void lids(GuiGraphics g, int w, int h, float open) {
        double cx = w / 2.0;
        double cy = h / 2.0;
        // At full open halfW is 1.05w and halfH 0.75h, so the ellipse overflows the screen and the
        // lids mostly leave it.
        double halfW = w * (0.55 + 0.5 * open);
        double halfH = h * 0.75 * open;
        int[] feather = {0xC8000000, 0x8C000000, 0x50000000, 0x24000000};
        int band = Math.max(2, h / 90);
        for (int y = 0; y < h; y++) {
            // Rows beyond the ellipse's vertical reach are solid black.
            double dy = (y + 0.5 - cy) / halfH;
            if (Math.abs(dy) >= 1.0) {
                g.fill(0, y, w, y + 1, 0xFF000000);
                continue;
            }
            // Half the ellipse's width at this row.
            int half = (int) (halfW * Math.sqrt(1.0 - dy * dy));
            int left = (int) cx - half;
            int right = (int) cx + half;
            // An edge falls off-screen when the ellipse is wider than the view; then nothing is
            // blacked out on that side.
            if (left > 0) {
                g.fill(0, y, left, y + 1, 0xFF000000);
            }
            if (right < w) {
                g.fill(right, y, w, y + 1, 0xFF000000);
            }
            // Four steps fade inward from each edge, darkest first. Each band is at least 2 px;
            // e.g. h 270 gives 3.
            for (int i = 0; i < feather.length; i++) {
                int l = left + i * band;
                int r = right - (i + 1) * band;
                // Stops before the left and right bands would meet.
                if (l + band > r) {
                    break;
                }
                g.fill(Math.max(0, l), y, Math.max(0, l + band), y + 1, feather[i]);
                g.fill(Math.min(w, r), y, Math.min(w, r + band), y + 1, feather[i]);
            }
        }
    }
}
