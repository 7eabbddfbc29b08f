/*
 * Drives ship orders end to end on stone floors laid at x 1695 to 1790: waypoints with the target
 * wrench, pointer staff messages sent from the client, escorting another entity, defending the
 * owner, and idle targeting with each player's target list. Results are read from the ship's
 * state, the admiral's fleet roster and the message key returned by Ships.lastKey. Each test uses
 * its own x range and discards its own entities at the end.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.command.ShipTargetLists;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.network.PointerActionMessage;
import com.brirera.shincolle.network.PointerKeyMessage;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.network.ShinColleNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Waypoint patrols, pointer staff orders, escort, defending the owner. */
class ShipCommandTest {
    /**
     * Uses the stack on the top face of pos from the main hand, optionally while sneaking.
     * Sneaking is switched off again so that later clicks are not made while sneaking.
     */
    private static void use(ServerPlayer player, ItemStack stack, BlockPos pos, boolean sneak) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.setShiftKeyDown(sneak);
        stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        player.setShiftKeyDown(false);
    }

    @Test
    void wrenchStartsAndStopsAWaypointPatrol() {
        // Each test lays its own stone floor at y 63, so ships and players have ground under them.
        Ships.fill(1695, 63, -5, 1715, 63, 5, Blocks.STONE.defaultBlockState());
        ServerPlayer owner = Ships.playerAt("Patroller", 1712, 3);
        InazumaEntity ship = Ships.owned(owner, 1697, 0);
        // The two waypoints sit 8 blocks apart on the floor, in line with the ship.
        BlockPos first = new BlockPos(1703, 63, 0), second = new BlockPos(1711, 63, 0);
        use(owner, new ItemStack(ModItems.WAYPOINT.get()), first, false);
        use(owner, new ItemStack(ModItems.WAYPOINT.get()), second, false);
        ItemStack wrench = new ItemStack(ModItems.TARGET_WRENCH.get());
        // Sneak-uses the wrench on the waypoint blocks in the order first, second, first, before
        // the wrench is used on the ship.
        use(owner, wrench, first.above(), true);
        use(owner, wrench, second.above(), true);
        use(owner, wrench, first.above(), true);
        Ships.click(owner, ship, wrench);
        assertEquals("message.shincolle.ship.waypoint_started", Ships.lastKey(owner));
        // The patrol ends at the last waypoint of the chain.
        Ships.tickUntil(200, () -> !ship.hasWaypointPatrol());
        // The ship must end within 4 blocks of the second waypoint; 16 is that distance squared.
        assertTrue(ship.distanceToSqr(Vec3.atCenterOf(second)) < 16, "pos " + ship.position());
        use(owner, wrench, first.above(), true);
        Ships.click(owner, ship, wrench);
        // After the first waypoint is picked again, a click on the ship followed by a second click
        // reports the patrol as stopped.
        Ships.click(owner, ship, wrench);
        assertEquals("message.shincolle.ship.waypoint_stopped", Ships.lastKey(owner));
        Ships.click(owner, ship, wrench);
        // A further click, with nothing picked, asks for the first waypoint to be chosen.
        assertEquals("message.shincolle.ship.waypoint_select_first", Ships.lastKey(owner));
        ship.discard();
    }

    @Test
    void pointerStaffAddsShipAndSendsItToTheClickedBlock() {
        Ships.fill(1720, 63, -5, 1735, 63, 5, Blocks.STONE.defaultBlockState());
        // Pointer messages come from the client, so the admiral must be the client's own player.
        ServerPlayer admiral = Ships.clientAdmiral(1722, 3);
        InazumaEntity ship = Ships.owned(admiral, 1722, 0);
        admiral.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER_STAFF.get()));
        AdmiralFleetRoster roster = AdmiralCapabilities.get(admiral).orElseThrow().fleetRoster();
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.SELECT_FLEET, 9));
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.SELECT_FLEET, 2));
        // Of the selections 9 and 2, only 2 is kept, so fleet 9 is rejected.
        assertEquals(2, roster.selectedFleet());
        // An entity click with the first flag set adds the ship to the selected fleet 2.
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(true, false, false, ship.getId()));
        assertTrue(roster.slotOf(2, ship.getUUID()).isPresent());
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.SELECT_FLEET, 9));
        assertEquals(2, roster.selectedFleet());
        // A block click with the third flag set gives the ship a position order at the clicked
        // block.
        ShinColleNetwork.sendToServer(PointerActionMessage.onBlock(false, false, true, new BlockPos(1730, 63, 0), Direction.UP, false));
        assertTrue(ship.hasPositionCommand());
        // Reaching the block means coming within 3 blocks, 9 squared, of the centre of its top
        // face.
        assertTrue(Ships.tickUntil(100, () -> ship.distanceToSqr(1730.5, 64, 0.5) < 9), "pos " + ship.position());
        // The ship's unit labels are expected to match the roster's name for fleet 2 within 20
        // ticks.
        assertTrue(Ships.tickUntil(20, () -> roster.name(2).equals(ship.unitLabels())));
        // Selects fleet 0 again so later tests don't start with the client admiral's fleet 2
        // selected.
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.SELECT_FLEET, 0));
        ship.discard();
    }

    @Test
    void sprintClickGuardsAnEntityAndAgainCancels() {
        Ships.fill(1740, 63, -5, 1755, 63, 5, Blocks.STONE.defaultBlockState());
        ServerPlayer admiral = Ships.clientAdmiral(1742, 3);
        InazumaEntity ship = Ships.owned(admiral, 1742, 0);
        InazumaEntity escorted = Ships.spawn(ModEntities.INAZUMA, 1748, 0);
        admiral.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER_STAFF.get()));
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(true, false, false, ship.getId()));
        // An entity click with the third flag set has the selected ship guard the clicked Inazuma.
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(false, false, true, escorted.getId()));
        assertSame(escorted, ship.guardedEntity());
        assertTrue(Ships.tickUntil(100, () -> ship.distanceTo(escorted) < 4), "pos " + ship.position());
        // The same click again cancels the guard and also clears any position order.
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(false, false, true, escorted.getId()));
        assertNull(ship.guardedEntity());
        assertFalse(ship.hasPositionCommand());
        ship.discard();
        escorted.discard();
    }

    @Test
    void shipsDefendTheirOwnerButNotStrangers() {
        ServerPlayer owner = Ships.playerAt("Defended", 1760, 2);
        ServerPlayer stranger = Ships.playerAt("Unguarded", 1766, 2);
        InazumaEntity ship = Ships.owned(owner, 1760, 0);
        InazumaEntity waiting = Ships.owned(owner, 1762, 0);
        waiting.setOrderedToWait(true);
        Zombie zombie = Ships.spawn(() -> EntityType.ZOMBIE, 1770, 0);
        // An attack on a stranger draws no ship.
        stranger.hurt(stranger.damageSources().mobAttack(zombie), 1);
        assertNull(ship.getTarget());
        // An attack on the owner makes the free ship target the zombie, while the ship ordered to
        // wait stays without a target.
        owner.hurt(owner.damageSources().mobAttack(zombie), 1);
        assertSame(zombie, ship.getTarget());
        assertNull(waiting.getTarget());
        ship.discard();
        waiting.discard();
        zombie.discard();
    }

    @Test
    void idleShipEngagesHostilesUnlessPassiveAndStaffTogglesTargetTypes() {
        ServerPlayer admiral = Ships.clientAdmiral(1780, 4);
        InazumaEntity active = Ships.owned(admiral, 1780, 0);
        InazumaEntity passive = Ships.owned(admiral, 1784, 0);
        // Setting PASSIVE to 1 keeps this ship from engaging the zombie that the other ship
        // engages on its own.
        passive.setBehaviorSettings(passive.behaviorSettings().with(ShipBehaviorSettings.Setting.PASSIVE, 1));
        Zombie zombie = Ships.spawn(() -> EntityType.ZOMBIE, 1782, 3);
        // Ten ticks give both ships' target goals time to run.
        TestHost.tick(10);
        assertSame(zombie, active.getTarget());
        assertNull(passive.getTarget());
        Pig pig = Ships.spawn(() -> EntityType.PIG, 1786, 3);
        admiral.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER_STAFF.get()));
        // A staff click with the first flag on a pig, not on a ship, adds pigs to the admiral's
        // target list; a second click removes them.
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(true, false, false, pig.getId()));
        assertTrue(ShipTargetLists.get(TestHost.SERVER).contains(admiral.getUUID(), EntityType.PIG));
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(true, false, false, pig.getId()));
        assertFalse(ShipTargetLists.get(TestHost.SERVER).contains(admiral.getUUID(), EntityType.PIG));
        active.discard();
        passive.discard();
        zombie.discard();
        pig.discard();
    }
}
