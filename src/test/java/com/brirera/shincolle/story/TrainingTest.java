package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A guided member is asked the first step (the shipyard); once one stands near, the step pays 4 emeralds and the next follows. */
class TrainingTest {
    @Test
    void shipyardNearbyFinishesTheAskedStep() {
        ServerPlayer player = Story.player("Trainee", 7630, false);
        StoryData.Story s = StoryHelper.story(player);
        s.proDone = true;
        s.guided = true;
        FactionHelper.join(player, 1);
        assertTrue(Story.await(() -> s.mission.active()));
        StoryHelper.cancel(player, false); // the guide's first order blocks talk while it runs
        TestHost.tick(20);
        assertEquals(Training.VENT, s.training);
        assertEquals(Training.VENT, s.trainingAsked);
        int emeralds = player.getInventory().countItem(Items.EMERALD);
        BlockPos yard = player.blockPosition().east(3);
        TestHost.level().setBlock(yard, ModBlocks.SMALL_SHIPYARD.get().defaultBlockState(), 3);
        TestHost.tick(20);
        assertEquals(Training.MAKE, s.training);
        assertTrue(player.getInventory().countItem(Items.EMERALD) >= emeralds + 4);
        TestHost.level().removeBlock(yard, false);
    }
}
