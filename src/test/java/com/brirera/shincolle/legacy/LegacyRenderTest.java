/*
 * Replays legacy model and GUI drawing on the current render pipeline and checks what reaches it.
 * The first test checks the extra outline pass of a glowing model, and the second the
 * picture-in-picture entry made for an entity drawn in a legacy screen. Frames.draw collects the
 * submitted vertices, and with(...) filters them. Each test spawns at its own x and discards its
 * soldier.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.client.legacy.LegacyGuiEntityRenderer;
import com.brirera.shincolle.client.legacy.LegacyRender;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Legacy model and GUI draws replayed on today's pipeline. x 9000. */
class LegacyRenderTest {
    @Test
    void aGlowingLegacyModelIsDrawnAgainInTheOutlinePass() {
        TestHost.tick(1);
        EntitySoldierMob soldier = Frames.spawn(EntitySoldierMob.class, 9000);
        soldier.setLook(SoldierLook.set(0L, SoldierLook.ORIGINAL, 1));
        // This count, taken before glowing is on, is the baseline for both checks below.
        int body = Frames.draw(soldier).with(null, "").size();
        soldier.setGlowingTag(true);
        Frames glowing = Frames.draw(soldier);
        // Glowing adds an outline pass as large as the body, so the unfiltered count doubles.
        assertEquals(body, glowing.with("outline", "").size());
        assertEquals(body * 2, glowing.with(null, "").size());
        soldier.discard();
    }

    @Test
    void anEntityDrawnInALegacyScreenBecomesOnePictureInPicture() {
        EntitySoldierMob soldier = Frames.spawn(EntitySoldierMob.class, 9010);
        GuiRenderState gui = new GuiRenderState();
        // beginGui puts LegacyRender into GUI mode on a 427 by 240 extractor that writes into gui,
        // and endGui must bring the mode back to NONE.
        LegacyRender.beginGui(new GuiGraphics(new GuiGraphicsExtractor(427, 240, gui)));
        LegacyClient.renderEntity(soldier, 40, 60, 50, 0, 1.0F, false);
        LegacyRender.endGui();
        assertEquals(LegacyRender.Mode.NONE, LegacyRender.mode());
        // The entity is recorded as the first picture-in-picture state rather than as direct
        // geometry, and its first draw is translated to the 40, 60, 50 passed to renderEntity.
        LegacyGuiEntityRenderer.State state = assertInstanceOf(LegacyGuiEntityRenderer.State.class, gui.picturesInPicture.get(0));
        assertEquals(new Vector3f(40, 60, 50), state.draws().get(0).matrix().getTranslation(new Vector3f()));
        soldier.discard();
    }
}
