/*
 * Checks the base works of a home plot on the live server. built() plans a plot at the player's
 * position in the overworld and marks it BUILT; the first two tests then change blocks, plot
 * fields or the inventory and wait with Story.await for the server's own passes to react. The
 * third builds its plot by hand and calls Settlement.tick once, directly.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.npc.NpcDialog;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A built plot's survey finds a training ground and loses it only after two misses in a row; the base leader arrives and recruits a guard through her dialog only while the barracks has beds. */
class BaseWorksTest {
    /**
     * The plot from plan is marked BUILT at once, so the survey and leader logic treat it as
     * finished.
     */
    private static Home.Plot built(ServerPlayer p) {
        Home.Plot plot = Home.HomeData.get(TestHost.SERVER).plan(p.getUUID(), p.blockPosition(), "minecraft:overworld", 1);
        plot.stage = Home.BUILT;
        return plot;
    }

    @Test
    void surveyFindsATrainingGroundAndLosesItAfterTwoMisses() {
        ServerPlayer p = Story.player("Drillmaster", 7250, false);
        Home.Plot plot = built(p);
        // A fletching table four blocks east of the player with TARGETS target blocks in a row
        // east of it must be counted as a training ground of TARGETS.
        BlockPos table = new BlockPos(7254, 64, 4);
        TestHost.level().setBlock(table, Blocks.FLETCHING_TABLE.defaultBlockState(), 3);
        for (int i = 1; i <= BaseWorks.TARGETS; i++) TestHost.level().setBlock(table.east(i), Blocks.TARGET.defaultBlockState(), 3);
        assertTrue(Story.await(() -> plot.works[BaseWorks.TRAINING] == BaseWorks.TARGETS));
        // With the table gone the first miss only sets the TRAINING bit in lost; a later pass
        // clears the count to 0 and sends work.lost.
        TestHost.level().setBlock(table, Blocks.AIR.defaultBlockState(), 3);
        assertTrue(Story.await(() -> (plot.lost & 1 << BaseWorks.TRAINING) != 0));
        assertEquals(BaseWorks.TARGETS, plot.works[BaseWorks.TRAINING]); // one miss is forgiven
        assertTrue(Story.await(() -> plot.works[BaseWorks.TRAINING] == 0));
        assertTrue(Story.keys(p).contains("chat.shincolle:work.lost"));
    }

    @Test
    void theLeaderRecruitsAGuardForEmeraldsOnlyWhileTheBarracksHasBeds() {
        ServerPlayer p = Story.player("Recruiter", 7350, false);
        Home.Plot plot = built(p);
        plot.leaderAt = 1; // her arrival is due
        // The wait needs both a recorded UUID and a loaded entity with it.
        assertTrue(Story.await(() -> plot.leader != null && TestHost.level().getEntity(UUID.fromString(plot.leader)) != null));
        Entity leader = TestHost.level().getEntity(UUID.fromString(plot.leader));
        // The player stands on the leader before each recruit action; with no barracks beds the
        // first one is refused with barracks.full.
        p.setPos(leader.position());
        Story.send(p, NpcDialog.ACTION, leader.getId(), NpcDialog.ACT_RECRUIT, 0);
        assertTrue(Story.keys(p).contains("chat.shincolle:barracks.full"));
        plot.works[BaseWorks.BARRACKS] = BaseWorks.BEDS; // room for one guard
        // Exactly recruitCost(plot) emeralds, so hiring must spend them all and store the guard's
        // UUID under Id in guards.
        p.getInventory().add(new ItemStack(Items.EMERALD, Barracks.recruitCost(plot)));
        p.setPos(leader.position());
        Story.send(p, NpcDialog.ACTION, leader.getId(), NpcDialog.ACT_RECRUIT, 0);
        assertEquals(1, plot.guards.size());
        assertEquals(0, p.getInventory().countItem(Items.EMERALD));
        Entity guard = TestHost.level().getEntity(UUID.fromString(plot.guards.getCompoundOrEmpty(0).getStringOr("Id", "")));
        assertTrue(guard instanceof EntitySoldierMob);
    }

    @Test
    void aRankRewardThatOnlyPartlyFitsDropsTheRest() {
        ServerPlayer p = Story.player("Hoarder", 7475, false);
        Home.Plot plot = new Home.Plot();
        plot.x = 7475; plot.y = 64; plot.z = 0; plot.faction = 1; plot.stage = Home.BUILT;
        for (int i = 0; i < 3; i++) plot.guards.add(new CompoundTag());
        plot.works[0] = 1; // three people and one work make rank 1, paid with 10 emeralds
        // All 36 main slots hold full stone, then slot 0 gets 60 emeralds: a reward of 10 can add
        // only 4 there, so 6 must drop within 4 blocks.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        p.getInventory().setItem(0, new ItemStack(Items.EMERALD, 60));
        // One tick with a fresh Survey and the current game time must raise rank to 1.
        Settlement.tick(p, plot, new BaseWorks.Survey(), TestHost.level().getGameTime());
        assertEquals(1, plot.rank);
        int dropped = 0;
        for (ItemEntity e : TestHost.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(4)))
            if (e.getItem().is(Items.EMERALD)) dropped += e.getItem().getCount();
        assertEquals(6, dropped);
    }
}
