/*
 * Drives the ship work modes and logistics equipment at x 2800. The work tests build an owned,
 * gravity-free worker with a tool in cargo slot 16 and a position command at its own block, lay
 * the water, stone or crane the job needs below y 64, tick, then read cargo, grudge and counters.
 * The logistics tests fit equipment slot 0 instead. After each test the ships near X are cleared
 * and the box from -4 to 4 around (X, 0), y 56 to 63, is set back to air, so one test's blocks do
 * not reach the next.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.ShipFishingHookEntity;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Work at the post and logistics (x 2800). */
class TaskTest {
    /**
     * Every position in this class is offset from this x; it is a double for entities and cast to
     * int for blocks.
     */
    private static final double X = 2800;
    /**
     * JUnit's default lifecycle builds a new instance per test, so this owner is fetched again for
     * each one.
     */
    private final ServerPlayer owner = TestHost.player("shipbForeman");

    @AfterEach
    void clear() {
        ArmedShips.clear(X);
        fill(Blocks.AIR.defaultBlockState(), -4, 56, 4);
    }

    /**
     * Covers x from X+from to X+to and z from from to to, for y from y0 up to 63; y 64, where
     * ships stand, is left alone. Example: fill(water, 1, 61, 2) sets x 2801 to 2802, z 1 to 2, y
     * 61 to 63, twelve blocks.
     */
    private static void fill(BlockState state, int from, int y0, int to) {
        for (int x = from; x <= to; x++) for (int y = y0; y < 64; y++) for (int z = from; z <= to; z++)
            TestHost.level().setBlockAndUpdate(new BlockPos((int) X + x, y, z), state);
    }

    /**
     * The worker stands at the block centre (X+0.5, 0.5); gravity is off because nothing is built
     * under it, and the position command at its own block sets where it works.
     */
    private InazumaEntity worker(ShipWorkMode mode, ItemStack tool) {
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X + 0.5, 0.5);
        ship.setNoGravity(true);
        ship.cargo().setStackInSlot(16, tool);
        ship.setWorkMode(mode);
        ship.startPositionCommand(ship.blockPosition(), false);
        return ship;
    }

    @Test
    void fishingCastsAHookAtThePostAndLandsTheCatch() {
        // Water next to the post, at x 2801 to 2802 and z 1 to 2.
        fill(Blocks.WATER.defaultBlockState(), 1, 61, 2);
        InazumaEntity ship = worker(ShipWorkMode.FISHING, ItemStack.EMPTY);
        TestHost.tick(2);
        // With no rod nothing is cast; once a rod is in slot 16, two ticks must start a cast and
        // put one hook near X.
        assertEquals(0, ship.fishingTicksRemaining(), "no rod in cargo slot 16");
        ship.cargo().setStackInSlot(16, new ItemStack(Items.FISHING_ROD));
        TestHost.tick(2);
        assertTrue(ship.fishingTicksRemaining() > 0);
        assertEquals(1, ArmedShips.count(ShipFishingHookEntity.class, X));
        int grudge = ship.getGrudge();
        // One tick past the remaining count ends the cast, which must cost at least 30 grudge and
        // leave the catch in slot 0.
        TestHost.tick(ship.fishingTicksRemaining() + 1);
        assertTrue(ship.getGrudge() <= grudge - 30, "the catch costs 30 grudge");
        assertFalse(ship.cargo().getStackInSlot(0).isEmpty(), "the catch is in cargo");
    }

    @Test
    void cookingFeedsTheCranePairedFurnaceAndCollectsWhatItCooks() {
        // The furnace is the block east of the crane, (2802, 63, 0); pairing must succeed or the
        // ship cannot reach it.
        BlockPos crane = new BlockPos((int) X + 2, 63, 0), furnace = crane.east();
        TestHost.level().setBlockAndUpdate(crane, ModBlocks.CRANE.get().defaultBlockState());
        TestHost.level().setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState());
        CraneBlockEntity station = (CraneBlockEntity) TestHost.level().getBlockEntity(crane);
        station.setOwner(owner.getUUID());
        assertTrue(station.pairContainer(furnace));
        // Cod is the worker's tool, with coal in slot 17, and more cod and coal wait in cargo
        // slots 0 and 1.
        InazumaEntity ship = worker(ShipWorkMode.COOKING, new ItemStack(Items.COD));
        ship.cargo().setStackInSlot(17, new ItemStack(Items.COAL));
        ship.cargo().setStackInSlot(0, new ItemStack(Items.COD, 2));
        ship.cargo().setStackInSlot(1, new ItemStack(Items.COAL));
        ship.setTaskSettings(new ShipTaskSettings(0x10042)); // input from above, output below, fuel from the west
        // 240 ticks must cover loading the furnace and a full smelt; the cooked cod may land in
        // any slot, so all are summed.
        TestHost.tick(240);
        int cooked = 0;
        for (int i = 0; i < ship.cargo().getSlots(); i++) if (ship.cargo().getStackInSlot(i).is(Items.COOKED_COD)) cooked += ship.cargo().getStackInSlot(i).getCount();
        assertTrue(cooked >= 1, "the furnace cooked the cod and the ship collected it");
    }

    @Test
    void miningOnRockYieldsLootForGrudge() {
        // A 7 by 7 stone block, y 61 to 63, under the post.
        fill(Blocks.STONE.defaultBlockState(), -3, 61, 3);
        InazumaEntity ship = worker(ShipWorkMode.MINING, new ItemStack(Items.DIAMOND_PICKAXE));
        // At level 100 a dig must start within two ticks and, once it ends, cost at least 300
        // grudge and leave loot in some slot other than 16.
        ship.setShipLevel(100, true);
        TestHost.tick(2);
        assertTrue(ship.miningTicksRemaining() > 0);
        int grudge = ship.getGrudge();
        TestHost.tick(ship.miningTicksRemaining() + 1);
        assertTrue(ship.getGrudge() <= grudge - 300);
        boolean loot = false;
        for (int i = 0; i < ship.cargo().getSlots(); i++) loot |= i != 16 && !ship.cargo().getStackInSlot(i).isEmpty();
        assertTrue(loot);
    }

    @Test
    void glassBottlesFillWithNearbyExperience() {
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X, 0);
        ship.setNoGravity(true);
        // Fuel drum in equipment slot 0 with auto pump on; a floating orb of value 20 waits one
        // block east.
        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.FUEL_DRUM).get()));
        ship.logistics().setAutoPump(true);
        ExperienceOrb orb = ArmedShips.spawn(EntityType.EXPERIENCE_ORB, X + 1, 64, 0);
        orb.setValue(20);
        orb.setNoGravity(true);
        TestHost.tick(8);
        // With no bottles the orb must survive 8 ticks; with 4 bottles in slot 0 it must be used
        // up, some bottles spent and an experience bottle in slot 1.
        assertTrue(orb.isAlive(), "no bottle: the orb stays");
        ship.cargo().setStackInSlot(0, new ItemStack(Items.GLASS_BOTTLE, 4));
        TestHost.tick(8);
        assertFalse(orb.isAlive());
        assertTrue(ship.cargo().getStackInSlot(0).getCount() < 4);
        assertTrue(ship.cargo().getStackInSlot(1).is(Items.EXPERIENCE_BOTTLE));
    }

    @Test
    void compassKeepsChunksLoadedWhileTheOwnerIsOnline() {
        // A separate captain, so logging them out leaves the class's owner alone.
        ServerPlayer captain = TestHost.player("shipbCaptain");
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), captain, X, 0);
        ship.setNoGravity(true);
        TestHost.tick(1);
        // No tickets before the compass; one tick after fitting it some exist, and removing the
        // captain must drop them to 0 at once, with no tick between.
        assertEquals(0, ship.logistics().forcedCount());
        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.COMPASS_EQUIPMENT).get()));
        TestHost.tick(1);
        assertTrue(ship.logistics().forcedCount() > 0);
        TestHost.SERVER.getPlayerList().remove(captain);
        assertEquals(0, ship.logistics().forcedCount(), "tickets released on logout");
    }
}
