/*
 * Refills camp 1 at a fixed spot over a stone floor and reads the garrison back by the tag Battle
 * gives that camp. The first refill must place the leader first. Nine calls in total fill the camp
 * to the leader plus its soldier count, and a refill is refused while a player stands at the camp.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A camp is refilled one at a time, leader first, up to its garrison size, and never in a player's sight. */
class GarrisonTest {
    private static List<EntitySoldierMob> garrison() {
        return TestHost.level().getEntitiesOfClass(EntitySoldierMob.class, new AABB(new BlockPos(7955, 64, 300)).inflate(40), e -> e.entityTags().contains(Battle.garrisonTag(1)));
    }

    @Test
    void campFillsLeaderFirstUpToItsSize() {
        // A 29 by 29 stone floor at y 63 gives the spawned garrison ground to stand on.
        for (BlockPos q : BlockPos.betweenClosed(7941, 63, 286, 7969, 63, 314)) TestHost.level().setBlock(q, Blocks.STONE.defaultBlockState(), 3);
        assertTrue(Garrison.refill(TestHost.level(), 7955, 64, 300, 1, "camp"));
        assertTrue(garrison().get(0) instanceof EntityCampLeader);
        // The equality below holds only if the camp's soldier count is at most eight and a full
        // camp takes no more on extra calls.
        for (int i = 0; i < 8; i++) Garrison.refill(TestHost.level(), 7955, 64, 300, 1, "camp");
        assertEquals(1 + Garrison.soldiers("camp"), garrison().size());
        // Removing one soldier leaves a gap, so the refused refill that follows is due to the
        // watching player and not to a full camp.
        garrison().stream().filter(e -> !(e instanceof EntityCampLeader)).findFirst().get().discard();
        Story.player("Scout", 7955, false).setPos(7955, 64, 300);
        assertFalse(Garrison.refill(TestHost.level(), 7955, 64, 300, 1, "camp"));
        // Moving the scout away leaves the camp unwatched before the garrison is cleared.
        TestHost.player("Scout").setPos(7955, 64, 0);
        garrison().forEach(e -> e.discard());
    }
}
