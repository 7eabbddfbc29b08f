/*
 * Starts a mine order, travels there with the goto command and waits for the room to be built. It
 * then breaks blocks at the room's recorded position. Breaking stone leaves progress at zero,
 * while breaking coal ore there Need times ends the order and pays emeralds.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A mining order's room is dug out on arrival; ore broken in it counts, stone does not, and the order is paid when done. */
class MineTest {
    @Test
    void oreBrokenInTheMineRoomCompletesTheOrder() {
        ServerPlayer op = Story.player("Miner", 7975, true);
        StoryData.Story s = StoryHelper.story(op);
        s.proDone = true;
        s.guided = true;
        FactionHelper.join(op, 1);
        assertTrue(Missions.startNow(op, "mine"));
        StoryData.Mission m = s.mission;
        assertEquals(10, m.type);
        Story.run(op, "shipcommander goto");
        assertTrue(Story.await(() -> m.extra.getBooleanOr("Built", false)));
        // The room position is stored as a packed long in the mission's extra tag and unpacked
        // with BlockPos.of.
        BlockPos room = BlockPos.of(m.extra.getLongOr("Room", 0L));
        int need = m.extra.getIntOr("Need", 0);
        // One position is reused throughout. Each block is set and then broken through the
        // player's game mode, so the break is handled like a player's.
        TestHost.level().setBlock(room, Blocks.STONE.defaultBlockState(), 3);
        op.gameMode.destroyBlock(room);
        assertEquals(0, m.extra.getIntOr("Prog", 0));
        int emeralds = op.getInventory().countItem(Items.EMERALD);
        for (int i = 0; i < need; i++) {
            TestHost.level().setBlock(room, Blocks.COAL_ORE.defaultBlockState(), 3);
            op.gameMode.destroyBlock(room);
        }
        assertFalse(s.mission.active());
        assertTrue(op.getInventory().countItem(Items.EMERALD) > emeralds);
    }
}
