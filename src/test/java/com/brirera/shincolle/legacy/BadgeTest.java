/*
 * Renders a soldier and a battleship and counts the draw entries that use the medal or star
 * texture. Each test ticks once, reads the camera position and places the entity three blocks east
 * of it, then moves it or changes its state and draws again.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** An original's stars over it as its ship renderer draws it; a soldier's rank medal is drawn over it by its renderer; none while wounded or out of range. */
class BadgeTest {
    @Test
    void aMedalOverASoldierNearTheCameraOnlyWhileStandingAndInRange() {
        TestHost.tick(1);
        Vec3 eye = Minecraft.getInstance().getEntityRenderDispatcher().camera.getPosition();
        EntitySoldierMob soldier = Frames.spawn(EntitySoldierMob.class, 0);
        soldier.moveTo(eye.x + 3, eye.y, eye.z, 0, 0);
        // With medal 3 the soldier draws four gold medal entries.
        soldier.setMedal(3);
        assertEquals(4, Frames.draw(soldier).with("text", "medal_gold.png").size());
        // At 41 blocks from the camera the medal is not drawn.
        soldier.moveTo(eye.x + 41, eye.y, eye.z, 0, 0);
        assertEquals(0, Frames.draw(soldier).with("text", "medal_gold.png").size());
        soldier.moveTo(eye.x + 3, eye.y, eye.z, 0, 0);
        // A wounded soldier in range also gets no medal.
        soldier.wound();
        assertEquals(0, Frames.draw(soldier).with("text", "medal_gold.png").size());
        soldier.discard();
    }

    @Test
    void twoStarsOverABattleshipOriginal() {
        TestHost.tick(1);
        Vec3 eye = Minecraft.getInstance().getEntityRenderDispatcher().camera.getPosition();
        PlayableShipEntity kongou = Frames.spawn(ModEntities.KONGOU.get(), 0, 0);
        kongou.moveTo(eye.x + 3, eye.y, eye.z, 0, 0);
        // Kongou draws eight gold star entries.
        assertEquals(8, Frames.draw(kongou).with("text", "star_gold.png").size());
        kongou.discard();
    }
}
