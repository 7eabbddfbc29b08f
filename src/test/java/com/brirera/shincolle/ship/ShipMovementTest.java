/*
 * Exercises how owned ships move on the shared test level. It covers following the owner,
 * teleporting out of a pen, sailing on water, retreating when hurt, idle strolls, opening fence
 * gates, collecting items, and when the follow teleport must hold off. Most tests first lay a
 * stone floor at y 63 so ships stand at y 64. They put the owner and ships in their own x range,
 * then tick the server until a condition holds or a fixed number of ticks has passed. The last two
 * tests call NearbyItemCollectionGoal and ShipFollowTeleport directly, so each step can be
 * checked.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.goal.NearbyItemCollectionGoal;
import com.brirera.shincolle.entity.goal.OwnedRandomStrollGoal;
import com.brirera.shincolle.entity.goal.ShipFollowTeleport;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Follow, sailing, retreat, idle strolls, gates on the path, item collection. */
class ShipMovementTest {
    /**
     * Calls trigger on every OwnedRandomStrollGoal in the ship's goal selector, so a test can
     * start an idle stroll when it wants one.
     */
    private static void triggerStroll(InazumaEntity ship) {
        for (WrappedGoal goal : ship.goalSelector.getAvailableGoals())
            if (goal.getGoal() instanceof OwnedRandomStrollGoal stroll) stroll.trigger();
    }

    @Test
    void shipFollowsItsOwnerButNotWhileWaitingOrOutOfFuel() {
        Ships.fill(1495, 63, -5, 1525, 63, 5, Blocks.STONE.defaultBlockState());
        ServerPlayer owner = Ships.playerAt("Leader", 1520, 0);
        InazumaEntity ship = Ships.owned(owner, 1500, 0);
        InazumaEntity waiting = Ships.owned(owner, 1500, 3);
        waiting.setOrderedToWait(true);
        InazumaEntity dry = Ships.owned(owner, 1500, -3);
        dry.setGrudge(0);
        // The owner is 20 blocks off. Within 100 ticks the free ship must close to under 12
        // blocks, while the waiting one stays within 0.6 of x 1500.
        assertTrue(Ships.tickUntil(100, () -> ship.distanceTo(owner) < 12), "distance " + ship.distanceTo(owner));
        assertEquals(1500, waiting.getX(), 0.6);
        // Out of fuel she stays frozen, even when an idle stroll comes up.
        triggerStroll(dry);
        TestHost.tick(20);
        // The squared distance to the spawn point must stay within 1e-6 of zero, so even a small
        // drift fails the test.
        assertEquals(0, dry.distanceToSqr(1500, 64, -3), 1e-6);
        dry.discard();
        ship.discard();
        waiting.discard();
    }

    @Test
    void pennedShipTeleportsToItsFarOwnerAfterTheCooldown() {
        Ships.fill(1795, 63, -3, 1835, 63, 3, Blocks.STONE.defaultBlockState());
        ServerPlayer owner = Ships.playerAt("Caller", 1830, 0);
        InazumaEntity ship = Ships.owned(owner, 1800, 0);
        // This stone block is 3 wide, 2 high and 3 deep around the ship, and the next two lines
        // hollow out its centre column. That leaves her in a one-block cell with no way to walk
        // out.
        Ships.fill(1799, 64, -1, 1801, 65, 1, Blocks.STONE.defaultBlockState());
        TestHost.level().setBlockAndUpdate(new BlockPos(1800, 64, 0), Blocks.AIR.defaultBlockState());
        TestHost.level().setBlockAndUpdate(new BlockPos(1800, 65, 0), Blocks.AIR.defaultBlockState());
        // After 150 ticks she is still in the cell. Within the next 100 she must be within 4
        // blocks of the owner 30 blocks away, which walking cannot do from the cell.
        TestHost.tick(150);
        assertTrue(ship.getX() < 1802);
        assertTrue(Ships.tickUntil(100, () -> ship.distanceTo(owner) < 4), "pos " + ship.position());
        ship.discard();
    }

    @Test
    void shipSailsOnTheWaterSurfaceAndLandsByItsOwner() {
        ServerPlayer owner = Ships.playerAt("Sailor", 1558, 0);
        InazumaEntity ship = Ships.owned(owner, 1532, 0);
        // Stone fills y 60 to 63 as far as x 1560. Water then replaces y 61 to 63 up to x 1552,
        // leaving a stone shore from x 1553 whose top at y 63 puts a landed ship at y 64.
        Ships.fill(1530, 60, -5, 1560, 63, 5, Blocks.STONE.defaultBlockState());
        Ships.fill(1530, 61, -5, 1552, 63, 5, Blocks.WATER.defaultBlockState());
        // Placed at y 63.54 on the water, she must still be in water and above y 63.3 after 20
        // ticks, that is, floating at the surface rather than sinking.
        ship.moveTo(1532.5, 63.54, 0.5, 0, 0);
        TestHost.tick(20);
        assertTrue(ship.isInWater() && ship.getY() > 63.3, "y " + ship.getY());
        // Past x 1552 at y 64 or higher she has left the water and climbed onto the shore where
        // the owner stands.
        assertTrue(Ships.tickUntil(300, () -> ship.getX() > 1552 && ship.getY() >= 64), "pos " + ship.position());
        ship.discard();
    }

    @Test
    void badlyHurtShipRetreatsToItsOwner() {
        Ships.fill(1565, 63, -5, 1590, 63, 5, Blocks.STONE.defaultBlockState());
        ServerPlayer owner = Ships.playerAt("Refuge", 1580, 0);
        InazumaEntity ship = Ships.owned(owner, 1570, 0);
        // A follow range of 30 to 32 blocks gives her no reason to approach an owner only 10
        // blocks off. Coming within 4 blocks at 20% health therefore shows the retreat.
        ship.setBehaviorSettings(ship.behaviorSettings().with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 30)
                .with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 32));
        ship.setHealth(ship.getMaxHealth() * 0.2F);
        assertTrue(Ships.tickUntil(100, () -> ship.distanceTo(owner) < 4), "pos " + ship.position());
        ship.discard();
    }

    @Test
    void roamingShipStrollsWhenTriggeredButAWaitingOneStays() {
        Ships.fill(1595, 63, -12, 1620, 63, 12, Blocks.STONE.defaultBlockState());
        ServerPlayer owner = Ships.playerAt("Idler", 1607, 11);
        InazumaEntity ship = Ships.owned(owner, 1607, 0);
        InazumaEntity waiting = Ships.owned(owner, 1607, -8);
        waiting.setOrderedToWait(true);
        TestHost.tick(5);
        triggerStroll(ship);
        triggerStroll(waiting);
        TestHost.tick(60);
        // The roaming ship must have moved more than 0.1 blocks (0.01 squared) from its start,
        // while the waiting one, given the same trigger, stays put.
        assertTrue(ship.distanceToSqr(1607, 64, 0) > 0.01, "pos " + ship.position());
        assertEquals(0, waiting.distanceToSqr(1607, 64, -8), 1e-6);
        ship.discard();
        waiting.discard();
    }

    @Test
    void followingShipOpensTheGateOnItsPath() {
        Ships.fill(1625, 63, -8, 1650, 63, 8, Blocks.STONE.defaultBlockState());
        // A fence line across the floor at x 1637, with a gate in its middle, separates the ship
        // at x 1628 from the owner at x 1647, so following needs the gate opened.
        Ships.fill(1637, 64, -8, 1637, 64, 8, Blocks.OAK_FENCE.defaultBlockState());
        BlockPos gate = new BlockPos(1637, 64, 0);
        TestHost.level().setBlockAndUpdate(gate, Blocks.OAK_FENCE_GATE.defaultBlockState());
        ServerPlayer owner = Ships.playerAt("Shepherd", 1647, 0);
        InazumaEntity ship = Ships.owned(owner, 1628, 0);
        assertTrue(Ships.tickUntil(200, () -> TestHost.level().getBlockState(gate).getValue(FenceGateBlock.OPEN)), "pos " + ship.position());
        ship.discard();
    }

    @Test
    void autoCollectionPicksDroppedItemsIntoCargo() {
        Ships.fill(1655, 63, -5, 1670, 63, 5, Blocks.STONE.defaultBlockState());
        ServerPlayer owner = Ships.playerAt("Hoarder", 1668, 4);
        InazumaEntity ship = Ships.owned(owner, 1660, 0);
        ship.setOrderedToWait(false);
        ship.setAutoCollectionEnabled(true);
        InazumaEntity unowned = Ships.spawn(ModEntities.INAZUMA, 1657, 3);
        unowned.setAutoCollectionEnabled(true);
        // The cobblestone lies between the ship and its owner. The unowned ship nearby also has
        // collection on but must take none of it.
        ItemEntity drop = new ItemEntity(TestHost.level(), 1663.5, 64, 0.5, new ItemStack(Items.COBBLESTONE, 5));
        TestHost.level().addFreshEntity(drop);
        TestHost.tick(100);
        assertTrue(drop.isRemoved());
        assertTrue(unowned.cargo().storedItems().getStackInSlot(0).isEmpty());
        // Collecting grants experience, which may already have become a level, so either counts.
        assertTrue(ship.getShipExperience() > 0 || ship.getShipLevel() > 1);
        unowned.discard();
        assertTrue(ship.cargo().storedItems().getStackInSlot(0).is(Items.COBBLESTONE));
        ship.discard();
    }

    @Test
    void itemKnockedAwayBeforePickupIsStillChasedWhileTheShipGainsOnIt() {
        Ships.fill(1845, 63, -3, 1865, 63, 3, Blocks.STONE.defaultBlockState());
        ServerPlayer owner = Ships.playerAt("Gleaner", 1850, 3);
        InazumaEntity ship = Ships.owned(owner, 1850, 0);
        // AI is off so only the goal built here runs, stepped by hand through canUse, start, tick
        // and stop.
        ship.setNoAi(true);
        ship.setOrderedToWait(false);
        ship.setAutoCollectionEnabled(true);
        NearbyItemCollectionGoal goal = new NearbyItemCollectionGoal(ship);
        ItemEntity first = new ItemEntity(TestHost.level(), 1851, 64, 0, new ItemStack(Items.COBBLESTONE));
        TestHost.level().addFreshEntity(first);
        assertTrue(goal.canUse());
        goal.start();
        // Starting and stopping the goal with the item already in reach is enough to collect it.
        goal.stop();
        assertTrue(first.isRemoved());
        // The next item is in reach while the pickup delay runs, then gets knocked 7 blocks away.
        ItemEntity second = new ItemEntity(TestHost.level(), 1852, 64, 0, new ItemStack(Items.COBBLESTONE));
        TestHost.level().addFreshEntity(second);
        assertTrue(goal.canUse());
        goal.start();
        second.setPos(1857, 64, 0);
        for (int tick = 0; tick < 70; tick++) {
            // The ship gains 0.04 a tick, 2.8 blocks over the 70 ticks, ending near x 1852.8 and
            // still short of the item at 1857. canContinueToUse must stay true on every one of
            // those ticks.
            ship.setPos(ship.getX() + 0.04, 64, 0);
            goal.tick();
            assertTrue(goal.canContinueToUse(), "gave up at tick " + tick);
        }
        goal.stop();
        second.discard();
        ship.discard();
    }

    @Test
    void guardShipThatPausesButKeepsMovingIsNotTeleported() {
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1880, 0);
        ShipFollowTeleport teleport = new ShipFollowTeleport();
        // The post is 10 blocks off, inside the teleport distance; the ship moves for 5 ticks after
        // every 100 ticks standing still.
        Vec3 post = new Vec3(1890.5, 64, 0.5);
        // The loop runs for twice the configured teleport cooldown. In each cycle of 105 ticks the
        // first 100 are still and the last 5 move at 0.2 blocks a tick, for example ticks 100 to
        // 104 and 205 to 209. tick must return false every time.
        for (int tick = 0; tick < ShipRuntimeConfig.teleportCooldown() * 2; tick++) {
            ship.setDeltaMovement(tick % 105 < 100 ? Vec3.ZERO : new Vec3(0.2, 0, 0));
            assertFalse(teleport.tick(ship, post, true), "teleported at tick " + tick);
        }
        ship.discard();
    }
}
