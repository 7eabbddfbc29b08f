/*
 * Turns pointer staff clicks and key presses from a player into orders for the ships of that
 * player's currently selected fleet. handle checks the held item and the click distance. It then
 * routes by button, sneak and sprint to leftClick or rightClick, which either edit the roster
 * (membership, selection, formation) or issue move, guard, sit and attack orders. handle then
 * resends the roster to the client. The staff mode decides which ships act: fleetShips yields only
 * the first selected ship in mode 0, every selected ship in mode 1, and every occupied slot in
 * mode 2. Roster work runs through withRoster, so it is skipped when the admiral capability lookup
 * is empty.
 */
package com.brirera.shincolle.entity.command;

import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.interaction.ShipCaress;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.network.PointerActionMessage;
import com.brirera.shincolle.network.PointerKeyMessage;
import com.brirera.shincolle.network.RosterSyncMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetFormationLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server-side handling of pointer staff clicks and key presses.
 * Each Admiral commands the selected fleet's six slots, whose members can be
 * selected individually or as a group.
 */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class PointerCommands {
    /**
     * Largest distance in blocks between the admiral and the clicked entity, or the centre of the
     * clicked block; a click beyond it is dropped whole, with no roster sync.
     */
    private static final double CLICK_TOLERANCE = 72.0D;
    /** Minimum number of ships for any formation other than formation 0. */
    static final int FORMATION_MINIMUM = 5;
	/**
	 * Largest distance in blocks at which a right click in caress mode reaches a ship.
	 */
	private static final double CARESS_REACH = 6.0D;

    private PointerCommands() {
    }

    /**
     * Entry point for a staff click sent by the client; nothing happens unless the staff is in the
     * main hand when the message is handled.
     */
    public static void handle(ServerPlayer admiral, PointerActionMessage click) {
        var stack = admiral.getMainHandItem();
        if (!stack.is(ModItems.POINTER_STAFF.get())) return;

        Entity clicked = null;
        // A negative entity id means no entity was clicked; an id that resolves to nothing leaves
        // clicked null, so the click is treated as a click on empty space or a block.
        if (click.entityId() >= 0) {
            clicked = admiral.serverLevel().getEntityOrPart(click.entityId());
            // Clicks on a sub-part of a multipart entity are redirected to the whole entity, so
            // ownership and type checks see the real mob.
            if (clicked instanceof PartEntity<?> part) clicked = part.getParent();
            if (clicked != null && clicked.distanceTo(admiral) > CLICK_TOLERANCE) return;
        }
        if (click.block() != null && Vec3.atCenterOf(click.block()).distanceTo(admiral.position()) > CLICK_TOLERANCE) return;

        int mode = PointerStaffItem.mode(stack);
        // Caress mode takes over right clicks only; left clicks still run the normal mode
        // commands.
        if (!click.left() && PointerStaffItem.caress(stack)) {
            caress(admiral, clicked, click.sneak());
			// Returns before syncRoster because a caress never touches the roster.
			return;
		}

		if (click.left()) {
            leftClick(admiral, stack, mode, clicked, click.sneak(), click.sprint());
        } else {
            rightClick(admiral, mode, clicked, click);
        }
        // Sent after every left or right command, including ones that changed nothing or were
        // refused.
        syncRoster(admiral);
    }

    /**
     * With an owned ship clicked, sneak removes it and a plain click adds or selects it; other
     * players' ships are ignored. With any other non-player entity clicked, its type is toggled in
     * the target list. With nothing clicked, sneak plus sprint clears the fleet, sneak alone
     * cycles the mode, and sprint in mode 2 cycles the formation; a plain click on nothing does
     * nothing.
     */
    private static void leftClick(
            ServerPlayer admiral,
            ItemStack stack,
            int mode,
            Entity clicked,
            boolean sneaking,
            boolean sprinting) {
        if (clicked instanceof PlayableShipEntity ship) {
            // Ships owned by someone else can neither join nor leave the roster by clicking.
            if (!admiral.getUUID().equals(ship.getOwnerUUID())) return;
            if (sneaking) removeShip(admiral, ship, mode);
            else addOrSelect(admiral, ship, mode);
        } else if (clicked != null) {
            // Players are never added to the target lists.
            if (!(clicked instanceof Player)) ShipTargetLists.toggle(admiral, clicked.getType());
        } else if (sneaking && sprinting) {
            clearFleet(admiral);
        } else if (sneaking) {
            cycleMode(admiral, stack, mode);
        } else if (sprinting && mode == 2) {
            cycleFormation(admiral);
        }
    }

    /**
     * An entity click with sprint guards that entity, whatever it is. An owned ship is opened with
     * sneak, or else has its sit state toggled. Any other entity, including other players' ships,
     * is attacked. With no entity, sneak opens the fleet screen and a block click moves; sprint
     * makes the move a plain move instead of a forced guard.
     */
    private static void rightClick(
            ServerPlayer admiral,
            int mode,
            Entity clicked,
            PointerActionMessage click) {
        if (clicked != null) {
            if (click.sprint()) {
                guardEntity(admiral, mode, clicked);
            } else if (clicked instanceof PlayableShipEntity ship
                    && admiral.getUUID().equals(ship.getOwnerUUID())) {
                if (click.sneak()) openShipScreen(admiral, ship);
                else toggleSit(admiral, mode, ship);
            } else {
                attack(admiral, mode, clicked);
            }
            // The block in the message is ignored whenever an entity was clicked.
            return;
        }
        if (click.sneak()) openFleetScreen(admiral);
        else if (click.block() != null)
            move(admiral, mode, targetOf(admiral.serverLevel(), click), click.sprint());
    }

    /** Uses the block next to the clicked face, except for liquids and waypoints, which are targeted directly. */
    static BlockPos targetOf(ServerLevel level, PointerActionMessage click) {
        BlockPos clicked = click.block();
        // For example, clicking the top face of a stone block at y 64 targets the air block at y
        // 65, while clicking a waypoint block targets the waypoint itself.
        return click.liquid() || level.getBlockEntity(clicked) instanceof WaypointBlockEntity
                ? clicked
                : clicked.relative(click.face());
    }

    /**
     * Works only on the selected fleet; a ship that is already a member is treated as a selection
     * click rather than added twice.
     */
    public static void addOrSelect(ServerPlayer admiral, PlayableShipEntity ship, int mode) {
        withRoster(admiral, roster -> {
            int fleet = roster.selectedFleet();
            Optional<Integer> slot = roster.slotOf(fleet, ship.getUUID());
            if (slot.isPresent()) {
                // Mode 0 makes this ship the only selection, mode 1 toggles just this slot, and
                // mode 2 leaves the selection alone but still reports the ship as selected.
                if (mode == 0) {
                    roster.clearSelection(fleet);
                    roster.setSelected(fleet, slot.get(), true);
                } else if (mode == 1) {
                    roster.setSelected(fleet, slot.get(), !roster.isSelected(fleet, slot.get()));
                }
                tell(admiral, "selected", ship.getDisplayName());
                return;
            }

            int empty = firstEmptySlot(roster, fleet);
            // A negative slot means all six slots of the fleet are taken.
            if (empty < 0) {
                tell(admiral, "fleet_full", ship.getDisplayName());
                return;
            }
            // Placement goes through the roster transaction, which can refuse; the refusal's enum
            // name, lowercased, becomes the message key suffix.
            var result = com.brirera.shincolle.player.FleetRosterTransaction.assign(
                    roster,
                    admiral.getUUID(),
                    com.brirera.shincolle.player.FleetRosterTransaction.ShipIdentity.of(ship),
                    fleet,
                    empty);
            if (result != com.brirera.shincolle.player.FleetRosterTransaction.Result.SUCCESS) {
                admiral.displayClientMessage(Component.translatable(
                        "message.shincolle.fleet_command."
                                + result.name().toLowerCase()), true);
                return;
            }
            // Only mode 0 moves the selection onto the newly added ship.
            if (mode == 0) {
                roster.clearSelection(fleet);
                roster.setSelected(fleet, empty, true);
            }
            tell(admiral, "added", ship.getDisplayName());
        });
    }

    public static void removeShip(ServerPlayer admiral, PlayableShipEntity ship, int mode) {
        withRoster(admiral, roster -> {
            int fleet = roster.selectedFleet();
            Optional<Integer> slot = roster.slotOf(fleet, ship.getUUID());
            // Ships not in the selected fleet are ignored without a message.
            if (slot.isEmpty()) return;

            boolean wasSelected = roster.isSelected(fleet, slot.get());
            roster.clear(fleet, slot.get());
            // Mode 0 needs one selected ship, so if the removed ship was selected the lowest
            // occupied slot is selected instead; nothing is selected if the fleet is now empty.
            if (mode == 0 && wasSelected) selectFirst(roster, fleet);
            tell(admiral, "removed", ship.getDisplayName());
        });
    }

    public static void clearFleet(ServerPlayer admiral) {
        withRoster(admiral, roster -> {
            int fleet = roster.selectedFleet();
            // Only the selected fleet is emptied; its formation is reset to 0 because an empty
            // fleet is below the formation minimum.
            for (int slot = 0; slot < 6; slot++) roster.clear(fleet, slot);
            roster.setFormation(fleet, 0);
            tell(admiral, "cleared");
        });
    }

    public static void cycleMode(ServerPlayer admiral, ItemStack stack, int mode) {
        int next = PointerStaffItem.nextMode(mode);
        PointerStaffItem.setMode(stack, next);
        // Changing the mode always leaves caress mode.
        PointerStaffItem.setCaress(stack, false);
        // Entering mode 0 narrows the selection to the lowest occupied slot, keeping the
        // single-ship rule of that mode.
        if (next == 0) {
            withRoster(admiral, roster -> {
                roster.clearSelection(roster.selectedFleet());
                selectFirst(roster, roster.selectedFleet());
            });
        }
        admiral.displayClientMessage(Component.translatable(
                "message.shincolle.pointer.mode",
                Component.translatable("tooltip.shincolle.pointer_staff.mode." + next)
        ), true);
    }

    /** Cycles the selected fleet's formation; fleets below the minimum size fall back to formation 0. */
    public static void cycleFormation(ServerPlayer admiral) {
        withRoster(admiral, roster -> {
            int fleet = roster.selectedFleet();
            // Formations run 0 to 5 and wrap, so formation 5 cycles back to 0.
            int next = (roster.formation(fleet) + 1) % 6;
            // Counts occupied slots, loaded or not; with 4 members every press yields formation 0.
            if (memberCount(roster, fleet) < FORMATION_MINIMUM) {
                next = 0;
            }
            roster.setFormation(fleet, next);

            // Mode 2 collects every occupied slot whose ship is found alive and owned, regardless
            // of selection, in slot order.
            var members = fleetShips(admiral, roster, 2);
            if (next != 0 && !members.isEmpty()) {
                PlayableShipEntity flagship = members.get(0).ship();
                // The fleet is only rearranged on the spot when the flagship already holds a
                // position order and guards no entity. The flagship's own block becomes the
                // centre, with toggling off so the order is not cancelled.
                if (flagship.hasPositionCommand() && flagship.guardedEntity() == null) {
                    formationMove(members, next, flagship.blockPosition(), false, false);
                }
            }
            admiral.displayClientMessage(Component.translatable(
                    "message.shincolle.pointer.formation",
                    Component.translatable("gui.shincolle.fleet_command.formation."
                            + next)), true);
        });
    }

	static void caress(ServerPlayer admiral, Entity clicked, boolean sneaking) {
		// Sneaking right clicks in caress mode do nothing, as do clicks on non-ships or ships
		// farther than CARESS_REACH.
		if (sneaking || !(clicked instanceof PlayableShipEntity ship)
				|| ship.distanceTo(admiral) > CARESS_REACH) return;
		ShipCaress.caress(ship, admiral);
	}

	/** Handles pointer staff key presses: the caress toggle and
	 *  fleet selection. */
    public static void handleKey(ServerPlayer admiral, PointerKeyMessage key) {
        var stack = admiral.getMainHandItem();
        if (!stack.is(ModItems.POINTER_STAFF.get())) return;

		// Action 0 flips caress mode; the message names caress, or the staff's current mode when
		// caress is switched off.
		if (key.action() == 0) {
			boolean enabled = !PointerStaffItem.caress(stack);
			PointerStaffItem.setCaress(stack, enabled);
			admiral.displayClientMessage(Component.translatable(
					"message.shincolle.pointer.mode",
					Component.translatable(enabled
							? "tooltip.shincolle.pointer_staff.mode.caress"
							: "tooltip.shincolle.pointer_staff.mode."
									+ PointerStaffItem.mode(stack))), true);
        } else if (key.action() == 1
                && key.fleet() >= 0
                && key.fleet() < 9) {
            withRoster(admiral, roster -> {
                roster.selectFleet(key.fleet());
                // The message shows the fleet number counting from one, so fleet index 0 is shown
                // as 1.
                admiral.displayClientMessage(Component.translatable(
                        "message.shincolle.pointer.fleet",
                        key.fleet() + 1,
                        roster.name(key.fleet())), true);
            });
            // Runs after withRoster so the client sees the newly selected fleet.
            syncRoster(admiral);
        }
    }

    /**
     * Sends the ships chosen by mode to a block. When moveOnly is false the order is forced, and
     * ships guard the block rather than just travel to it.
     */
    public static void move(ServerPlayer admiral, int mode, BlockPos target, boolean moveOnly) {
        withRoster(admiral, roster -> {
            int formation = roster.formation(roster.selectedFleet());
            var members = fleetShips(admiral, roster, mode);
            if (members.isEmpty()) {
                tell(admiral, "none_selected");
                return;
            }

            if (mode == 2) {
                // Here the size check counts ships actually found alive and owned, not just
                // occupied slots, so a formation fleet with an unloaded member cannot move.
                if (formation != 0
                        && members.size() < FORMATION_MINIMUM) {
                    tell(admiral, "formation_needs_ships");
                    return;
                }
                // One ship farther than 64 blocks cancels the whole group order, so a formation is
                // never sent out partly.
                for (var entry : members) {
                    if (entry.ship().distanceTo(admiral) > 64.0D) {
                        tell(admiral, "formation_out_of_range");
                        return;
                    }
                }
                // Toggling is on, so clicking the block the flagship is already bound for cancels
                // the position order of the whole group.
                formationMove(members, formation, target, !moveOnly, true);
                tell(admiral, moveOnly ? "move_started_fleet" : "guard_started_fleet",
                        members.size());
                return;
            }

            // Single or selected ships cannot be moved apart while their fleet holds a formation
            // other than 0.
            if (formation != 0) {
                tell(admiral, "in_formation");
                return;
            }
            for (var entry : members) {
                // Ships 64 blocks or more away are skipped silently, while the reported count
                // still includes them.
                if (entry.ship().distanceTo(admiral) < 64.0D)
                    guard(entry.ship(), target, !moveOnly, false);
            }
            tell(admiral, moveOnly ? "move_started_fleet" : "guard_started_fleet", members.size());
        });
    }

    static void guard(PlayableShipEntity ship, BlockPos target, boolean forced, boolean groupMove) {
        // For a single move with no guarded entity, repeating the block a ship is already sent to
        // cancels its position order instead of renewing it; group moves always reissue.
        if (!groupMove && ship.guardedEntity() == null
                && ship.commandedPosition().filter(target::equals).isPresent()) {
            ship.stopPositionCommand();
            return;
        }
        // The current target is cleared before the new position order is set.
        ship.setTarget(null);
        ship.startPositionCommand(target, forced);
        ship.reactToCommand();
    }

    /** Sends each ship to its formation offset around the target, oriented from the flagship towards the target. */
    static void formationMove(
            List<FleetShip> members, int formation, BlockPos target,
            boolean forced, boolean togglePosition) {
        // The flagship is the first entry, which is the lowest slot because fleetShips collects
        // slots in ascending order.
        PlayableShipEntity flagship = members.get(0).ship();
        if (togglePosition
                && flagship.commandedPosition().filter(target::equals).isPresent()) {
            members.forEach(entry -> entry.ship().stopPositionCommand());
            return;
        }

        // Horizontal direction from the flagship to the target's block centre. For example, a
        // flagship at x 10.5, z 20.5 and a target block at x 14, z 20 give forward 4, 0, length 4
        // and unit direction 1, 0.
        double forwardX = target.getX() + 0.5D - flagship.getX();
        double forwardZ = target.getZ() + 0.5D - flagship.getZ();
        double length = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        // When the flagship stands on the target, its look direction is used instead. The lower
        // bound on the length avoids a division by zero when it looks straight up or down.
        if (length < 0.001D) {
            var sight = flagship.getLookAngle();
            forwardX = sight.x;
            forwardZ = sight.z;
            length = Math.max(0.001D, Math.sqrt(forwardX * forwardX + forwardZ * forwardZ));
        }
        Vec3 origin = Vec3.atBottomCenterOf(target);
        for (FleetShip entry : members) {
            // Offsets are taken per slot number, so each ship keeps its place in the layout even
            // when lower slots are empty.
            Vec3 offset = FleetFormationLayout.offset(
                    formation, entry.slot(), forwardX / length, forwardZ / length);
            // groupMove is true, so guard never cancels one ship on its own.
            guard(entry.ship(), BlockPos.containing(origin.add(offset)), forced, true);
        }
    }

    public static void guardEntity(ServerPlayer admiral, int mode, Entity target) {
        withRoster(admiral, roster -> {
            int formation = roster.formation(roster.selectedFleet());
            var members = fleetShips(admiral, roster, mode);
            // Modes 0 and 1 need formation 0; mode 2 needs formation 0 or at least
            // FORMATION_MINIMUM ships found.
            boolean available = mode != 2 && formation == 0
                    || mode == 2 && (formation == 0
                        || members.size() >= FORMATION_MINIMUM);
            if (!available || members.isEmpty()) {
                tell(admiral, members.isEmpty() ? "none_selected" : "in_formation");
                return;
            }
            for (var entry : members) {
                // A ship never guards itself, and ships 64 blocks or more away are skipped; the
                // call toggles, so repeating it on the same entity releases the guard.
                if (entry.ship().distanceTo(admiral) < 64.0D
                        && entry.ship() != target) entry.ship().toggleGuardEntity(target);
            }
            tell(admiral, "guard_entity", target.getDisplayName());
        });
    }

    public static void toggleSit(ServerPlayer admiral, int mode, PlayableShipEntity clicked) {
        withRoster(admiral, roster -> {
            int fleet = roster.selectedFleet();
            // A ship outside the selected fleet is toggled on its own.
            if (roster.slotOf(fleet, clicked.getUUID()).isEmpty()) {
                clicked.setOrderedToWait(!clicked.isOrderedToWait());
                return;
            }
            var members = fleetShips(admiral, roster, mode);
            if (members.isEmpty()) return;
            // Members take the flipped state of the first member, so mixed groups end up all
            // waiting or all free. The clicked ship itself changes only if it is among the
            // members.
            boolean waiting = !members.get(0).ship().isOrderedToWait();
            for (var entry : members) entry.ship().setOrderedToWait(waiting);
        });
    }

    /**
     * Attackers are ships chosen by mode that are within 64 blocks; ordering and reporting are
     * left to FleetOrders, which also gets an empty list when the roster is unavailable.
     */
    public static FleetOrders.Result attack(ServerPlayer admiral, int mode, Entity target) {
        List<PlayableShipEntity> attackers = new ArrayList<>();
        withRoster(admiral, roster -> fleetShips(admiral, roster, mode).stream()
                .map(FleetShip::ship)
                .filter(ship -> ship.distanceTo(admiral) < 64.0D)
                .forEach(attackers::add));
        return FleetOrders.orderAndReport(admiral, target, attackers);
    }

    private static void openShipScreen(ServerPlayer admiral, PlayableShipEntity ship) {
        // The ship's entity id is written into the menu data for the client side of the menu.
        admiral.openMenu(ship, buffer -> buffer.writeVarInt(ship.getId()));
    }

    private static void openFleetScreen(ServerPlayer admiral) {
        admiral.openMenu(
                new SimpleMenuProvider(
                        (id, inventory, player) -> new FleetCommandMenu(id, admiral),
                        Component.translatable("container.shincolle.fleet_command")));
    }

    /** A selected ship bound to its stable formation slot. */
    public record FleetShip(PlayableShipEntity ship, int slot) {}

    /** Resolves the selected formation slots in ascending order. */
    public static List<FleetShip> fleetShips(ServerPlayer admiral, AdmiralFleetRoster roster, int mode) {
        List<FleetShip> result = new ArrayList<>();
        int fleet = roster.selectedFleet();
        for (int slot = 0; slot < 6; slot++) {
            // Outside mode 2 only selected slots are considered.
            if (mode != 2 && !roster.isSelected(fleet, slot)) continue;
            int memberSlot = slot;
            roster.member(fleet, slot).ifPresent(uuid -> {
                // Ships not found in the admiral's current level, dead, or owned by someone else
                // are skipped but keep their roster slot.
                Entity entity = admiral.serverLevel().getEntity(uuid);
                if (entity instanceof PlayableShipEntity ship
                        && ship.isAlive()
                        && admiral.getUUID().equals(ship.getOwnerUUID())) {
                    result.add(new FleetShip(ship, memberSlot));
                }
            });
            // Mode 0 stops at the first ship found, so at most one ship is returned.
            if (mode == 0 && !result.isEmpty()) break;
        }
        return result;
    }

    private static void selectFirst(AdmiralFleetRoster roster, int fleet) {
        for (int slot = 0; slot < 6; slot++) {
            if (roster.member(fleet, slot).isPresent()) {
                roster.setSelected(fleet, slot, true);
                return;
            }
        }
    }

    /**
     * Returns -1 when all six slots are occupied.
     */
    private static int firstEmptySlot(AdmiralFleetRoster roster, int fleet) {
        for (int slot = 0; slot < 6; slot++) {
            if (roster.member(fleet, slot).isEmpty()) return slot;
        }
        return -1;
    }

    private static int memberCount(AdmiralFleetRoster roster, int fleet) {
        int count = 0;
        for (int slot = 0; slot < 6; slot++) {
            if (roster.member(fleet, slot).isPresent()) count++;
        }
        return count;
    }

    private static void withRoster(ServerPlayer admiral, Consumer<AdmiralFleetRoster> action) {
        // The action runs only when the capability lookup yields data; otherwise the call does
        // nothing.
        AdmiralCapabilities.get(admiral).ifPresent(data -> action.accept(data.fleetRoster()));
    }

    private static void tell(ServerPlayer admiral, String key, Object... args) {
        // The true flag shows the message above the hotbar rather than in chat.
        admiral.displayClientMessage(Component.translatable("message.shincolle.pointer." + key, args), true);
    }

    public static void syncRoster(ServerPlayer admiral) {
        withRoster(admiral, roster -> ShinColleNetwork.sendTo(admiral, RosterSyncMessage.of(roster)));
    }

    /**
     * On login the client receives the roster and the target lists, so its copies start filled.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncRoster(player);
            ShipTargetLists.sync(player);
        }
    }
}
