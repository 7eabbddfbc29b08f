/*
 * Gives the legacy client tests three helpers: press a key binding, click a screen button by its
 * label, and record one HUD frame. Press and click both end by running two host ticks, so the
 * server's reply has arrived before the caller checks it. The HUD recorder replaces drawing with a
 * list of the strings and texture paths that the registered HUD elements ask to draw.
 */
package com.brirera.shincolle.legacy;

import com.brirera.shincolle.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Shared steps of the legacy client tests: keys, buttons and what the HUD draws. */
final class LegacyClientSteps {
    private LegacyClientSteps() {}

    /** The key bound to this GLFW code pressed and released, then two ticks (the server answers on the next). */
    static void press(int glfwKey) {
        // Every binding whose key has this GLFW code is pressed; if no binding uses the code, only
        // the ticks run.
        for (KeyMapping key : Minecraft.getInstance().options.keyMappings) {
            if (key.getKey() == glfwKey) {
                // Set down and straight up again with no tick in between, so only what the key
                // handlers take from that down-then-up is seen.
                key.setDown(true);
                key.setDown(false);
            }
        }
        TestHost.tick(2);
    }

    /** Clicks the screen's widget with this label, then two ticks. */
    static void click(Screen screen, Component label) {
        for (var child : screen.children()) {
            // Matched on the label's plain string, so styling is ignored; the first matching
            // widget is clicked and the search stops.
            if (child instanceof AbstractWidget w && w.getMessage().getString().equals(label.getString())) {
                // The click lands one pixel inside the widget's top-left corner with button 0 and
                // no modifiers; false marks it as not a double click.
                screen.mouseClicked(new MouseButtonEvent(w.getX() + 1, w.getY() + 1, new MouseButtonInfo(0, 0)), false);
                TestHost.tick(2);
                return;
            }
        }
        // If no widget has the label, the failure names the missing button.
        throw new AssertionError("no button " + label.getString());
    }

    /** The texts and textures one HUD frame draws. */
    static List<String> hud() {
        List<String> drawn = new ArrayList<>();
        // A 427 by 240 graphics context whose text and blit calls record instead of drawing; draw
        // calls that are not overridden add nothing.
        HudElementRegistry.render(new GuiGraphicsExtractor(427, 240, new GuiRenderState()) {
            @Override public void text(Font font, String text, int x, int y, int color, boolean shadow) { drawn.add(text); }

            @Override public void text(Font font, Component text, int x, int y, int color, boolean shadow) { drawn.add(text.getString()); }

            @Override public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                StringBuilder b = new StringBuilder();
                // Each code point is appended in turn, and the callback returns true so that the
                // walk goes on to the end of the sequence.
                text.accept((i, style, cp) -> b.appendCodePoint(cp) != null);
                drawn.add(b.toString());
            }

            @Override public void centeredText(Font font, Component text, int x, int y, int color) { drawn.add(text.getString()); }

            // Blits keep only the texture path with its namespace dropped, so callers compare
            // paths such as textures/gui/radar.png.
            @Override public void blit(com.mojang.blaze3d.pipeline.RenderPipeline p, ResourceLocation texture, int x, int y, float u, float v,
                    int w, int h, int tw, int th, int color) { drawn.add(texture.getPath()); }

            @Override public void blit(com.mojang.blaze3d.pipeline.RenderPipeline p, ResourceLocation texture, int x, int y, float u, float v,
                    int w, int h, int uw, int vh, int tw, int th, int color) { drawn.add(texture.getPath()); }
        }, DeltaTracker.ONE);
        return drawn;
    }
}
