/*
 * Draws the riding-skill bar when RidingSkillInput holds a state, no screen is open and the GUI
 * isn't hidden. Up to four 18-pixel icons sit 21 pixels apart, and each shows only if its mask bit
 * is set. An icon can carry a cooldown shade with the seconds left, a key label, a pressed
 * highlight and, for the last two, a plane count. A small crosshair is drawn at the screen center.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.network.RidingStateMessage;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Riding-skill HUD: four icons, cooldowns, key labels and plane counts. */
@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class RidingSkillHud {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "textures/gui/ride_skills.png");

    private RidingSkillHud() {
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        RidingStateMessage state = RidingSkillInput.state();
        if (state == null || mc.options.hideGui || mc.screen != null) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // The bar is 81 wide (4 × 21 − 3) and centered on the configured fraction of the width,
        // then clamped on screen: width 400 at 0.5 gives 160, inside 0 to 319.
        int x = Math.max(0, Math.min(w - 81, (int) (w * ShipVisualConfig.value(
                ShipVisualConfig.HUD_X, 0.5D)) - 40));
        // Y is the configured fraction of the height, clamped to leave 40 pixels below it.
        int y = Math.max(0, Math.min(h - 40, (int) (h * ShipVisualConfig.value(
                ShipVisualConfig.HUD_Y, 0.6D))));
        for (int skill = 0; skill < 4; skill++) {
            // Bit n of the mask enables skill n, so mask 0b0101 shows skills 0 and 2.
            if ((state.mask() & 1 << skill) == 0) continue;
            int sx = x + skill * 21;
            graphics.blit(TEXTURE, sx, y, skill * 18, 0, 18, 18);
            int remaining = state.cooldowns()[skill];
            int max = state.maxima()[skill];
            // Shade height is the remaining fraction of 18 pixels, rounded up: 30 of 60 ticks left
            // gives 9, and a max of 0 or less gives none.
            int shade = max <= 0 ? 0 : Math.min(18, (int) Math.ceil(remaining * 18.0D / max));
            if (shade > 0) {
                // The overlay comes from the texture rows ending at 36 and is bottom-aligned, so
                // it shrinks from the top as the cooldown runs out.
                graphics.blit(TEXTURE, sx, y + 18 - shade, 0, 36 - shade, 18, shade);
                // Ticks shown as seconds at 20 per second: 30 ticks reads 1.5.
                graphics.drawString(mc.font, String.format(Locale.ROOT, "%.1f",
                        remaining * 0.05D), sx, y + 19, -171);
            }
            if (mc.options.keyHotbarSlots[skill].isDown()) graphics.fill(sx, y, sx + 18, y + 18, 0x40FFFFFF);
            String key = mc.options.keyHotbarSlots[skill].getTranslatedKeyMessage().getString();
            graphics.drawString(mc.font, key, sx + 9 - mc.font.width(key) / 2, y + 30, -1, true);
            // Skill 2 shows the light plane count in green and skill 3 the heavy count in cyan,
            // above the icon.
            if (skill >= 2) graphics.drawString(mc.font, Integer.toString(skill == 2
                    ? state.lightPlanes() : state.heavyPlanes()), sx + 5, y - 9,
                    skill == 2 ? 0xFF55FF55 : 0xFF55FFFF, true);
        }
        int cx = w / 2;
        int cy = h / 2;
        // Crosshair lines.
        graphics.blit(TEXTURE, cx, cy - 4, 0, 7, 1, 9);
        graphics.blit(TEXTURE, cx - 4, cy, 7, 0, 9, 1);
    }
}
