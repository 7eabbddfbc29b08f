/*
 * Drives a weapon site's project through ProjectHelper, which addresses the site by x and z, with
 * a dormant boss set up at those same coordinates. Three deliveries report 25, 50 and 75 and leave
 * the boss asleep. The fourth reports 100 and wakes it, and destroying the weapon leaves the
 * site's progress at -1.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.boss.EntityVerdantMaw;
import com.brirera.shincolle.init.ModEntity;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Each supply delivery adds 25 to a weapon site's project; at 100 the dormant site boss wakes; a destroyed weapon scraps the site. */
class ProjectTest {
    @Test
    void fourthDeliveryWakesTheSiteBoss() {
        var level = TestHost.level();
        EntityBoss boss = ModEntity.type(EntityVerdantMaw.class).create(level);
        boss.setPos(7610, 64, 0);
        // Binds the boss to the site 7610, 0, the same coordinates that deliver() and progress()
        // use below.
        boss.setupInComplex(new BlockPos(7610, 64, 0), 7610, 0);
        level.addFreshEntity(boss);
        // With i running from 1 to 3, the expected running totals are 25, 50 and 75.
        for (int i = 1; i < 4; i++) assertEquals(25 * i, ProjectHelper.deliver(TestHost.SERVER, 7610, 0));
        assertTrue(boss.isDormant());
        assertEquals(100, ProjectHelper.deliver(TestHost.SERVER, 7610, 0));
        assertFalse(boss.isDormant());
        ProjectHelper.onWeaponDestroyed(TestHost.SERVER, 7610, 0);
        // Once the weapon is destroyed, progress reports -1 for the scrapped site.
        assertEquals(-1, ProjectHelper.progress(TestHost.SERVER, 7610, 0));
        boss.discard();
    }
}
