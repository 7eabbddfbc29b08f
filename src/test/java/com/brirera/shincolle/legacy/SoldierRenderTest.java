/*
 * Checks how RenderSoldier picks and sets up the legacy model from a soldier's look value. The
 * tests cover the model class chosen by gender and original, which parts of the shared original
 * model are shown, the flat pose of a wounded soldier, the sword stance, and a mark cleared from
 * the built texture. Look values are made by chaining SoldierLook.set onto 0L. The renderer keeps
 * one model across draws, so part visibility must be reset for each look; the Mikasa test checks
 * this by drawing another original first.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.legacy.LegacyEntityModel;
import com.brirera.shincolle.client.model.ModelMaleOriginal;
import com.brirera.shincolle.client.model.ModelSoldier;
import com.brirera.shincolle.client.model.ModelSoldierMale;
import com.brirera.shincolle.client.render.RenderSoldier;
import com.brirera.shincolle.client.render.SoldierTextures;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Soldiers are drawn by RenderSoldier with the legacy model of their look. x 9100. */
class SoldierRenderTest {
    @Test
    void theLookPicksTheModelAndAnOriginalShowsOnlyItsOwnParts() {
        TestHost.tick(1);
        EntitySoldierMob soldier = Frames.spawn(EntitySoldierMob.class, 9100);
        RenderSoldier renderer = assertInstanceOf(RenderSoldier.class, Frames.renderer(soldier));
        // The look decides the model: 0L gives ModelSoldier, gender male gives ModelSoldierMale,
        // and original 5 gives ModelMaleOriginal.
        soldier.setLook(0L);
        Frames.draw(soldier);
        assertEquals(ModelSoldier.class, legacy(renderer).getClass());
        soldier.setLook(SoldierLook.set(0L, SoldierLook.GENDER, SoldierLook.MALE));
        Frames.draw(soldier);
        assertEquals(ModelSoldierMale.class, legacy(renderer).getClass());
        soldier.setLook(SoldierLook.set(0L, SoldierLook.ORIGINAL, 5));
        Frames drawn = Frames.draw(soldier);
        ModelMaleOriginal kaio = assertInstanceOf(ModelMaleOriginal.class, legacy(renderer));
        // Kaio wears its crown; Phantom's tentacles and Hayabusa's claw stay hidden.
        assertFalse(kaio.KCrown.isHidden);
        assertTrue(kaio.PTentL1.isHidden);
        assertTrue(kaio.YPalm.isHidden);
        // The legacy boxes reach the buffers, with the look's texture built from the templates.
        assertFalse(drawn.with(null, SoldierTextures.get(soldier.getLook()).getPath()).isEmpty(), drawn.toString());
        soldier.discard();
    }

    @Test
    void aWoundedSoldierLiesFlat() {
        EntitySoldierMob soldier = Frames.spawn(EntitySoldierMob.class, 9110);
        soldier.setLook(SoldierLook.set(0L, SoldierLook.ORIGINAL, 1));
        // The vertical span of all vertices must fall below half of the standing span once the
        // soldier is wounded.
        float standing = height(Frames.draw(soldier).with(null, ""));
        soldier.wound();
        float lying = height(Frames.draw(soldier).with(null, ""));
        assertTrue(lying < standing / 2, lying + " of " + standing);
        soldier.discard();
    }

    @Test
    void mikasaShowsItsMiddleBarrelsAfterAnotherOriginal() {
        TestHost.tick(1);
        EntitySoldierMob soldier = Frames.spawn(EntitySoldierMob.class, 9120);
        RenderSoldier renderer = assertInstanceOf(RenderSoldier.class, Frames.renderer(soldier));
        soldier.setLook(SoldierLook.set(0L, SoldierLook.ORIGINAL, 5));
        // Original 5 is drawn first, so that look's part visibility is still in the model when
        // Mikasa is drawn.
        Frames.draw(soldier);
        soldier.setLook(SoldierLook.set(0L, SoldierLook.ORIGINAL, 1));
        Frames.draw(soldier);
        ModelMaleOriginal mikasa = assertInstanceOf(ModelMaleOriginal.class, legacy(renderer));
        assertFalse(mikasa.OBarrelL2.isHidden);
        assertFalse(mikasa.OBarrelR2.isHidden);
        soldier.discard();
    }

    @Test
    void aSwordsmanInHisAttackStanceHoldsTheBladeNotTheHilt() {
        TestHost.tick(1);
        EntitySoldierMob soldier = Frames.spawn(EntitySoldierMob.class, 9130);
        // With its AI tasks cleared, the soldier only does the attack below, and ten ticks later
        // it must still be in its attack stance.
        soldier.clearAITasks();
        soldier.clearAITargetTasks();
        soldier.setLook(SoldierLook.set(SoldierLook.set(0L, SoldierLook.GENDER, SoldierLook.MALE), SoldierLook.GEAR, SoldierLook.GEAR_SWORD));
        EntitySoldierMob target = Frames.spawn(EntitySoldierMob.class, 9132);
        soldier.attackEntityWithAmmo(target);
        TestHost.tick(10);
        Frames.draw(soldier);
        ModelSoldierMale male = assertInstanceOf(ModelSoldierMale.class, legacy(assertInstanceOf(RenderSoldier.class, Frames.renderer(soldier))));
        assertFalse(male.Blade.isHidden);
        assertTrue(male.Hilt.isHidden);
        soldier.discard();
        target.discard();
    }

    @Test
    void anAbyssalJawLeavesNoMouthInTheTexture() {
        TestHost.tick(1);
        Identifier id = SoldierTextures.get(SoldierLook.set(0L, SoldierLook.MARK, 4));
        // The texture for this mark is a DynamicTexture, so its pixels can be read back.
        NativeImage img = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(id)).getPixels();
        // The mouth boxes and their copies are all cleared under the jaw.
        for (int[] box : new int[][] {{101, 54}, {101, 59}, {115, 54}, {108, 54}, {108, 59}, {122, 54}}) {
            // Each box is 6 wide and 4 high: i % 6 steps along the columns and i / 6 along the
            // rows, so i = 23 reads (x+5, y+3). The shift by 24 keeps the alpha byte, which must
            // be zero.
            for (int i = 0; i < 24; i++) assertEquals(0, img.getPixel(box[0] + i % 6, box[1] + i / 6) >>> 24, box[0] + "," + box[1]);
        }
    }

    /**
     * The LegacyEntityModel holds the legacy model used for the last draw.
     */
    private static Object legacy(RenderSoldier renderer) {
        return ((LegacyEntityModel<?>) renderer.getModel()).legacy;
    }

    /**
     * Gives the span between the lowest and highest y; orElseThrow fails the test if nothing was
     * drawn.
     */
    private static float height(List<Vector3f> vertices) {
        double min = vertices.stream().mapToDouble(v -> v.y).min().orElseThrow();
        return (float) (vertices.stream().mapToDouble(v -> v.y).max().orElseThrow() - min);
    }
}
