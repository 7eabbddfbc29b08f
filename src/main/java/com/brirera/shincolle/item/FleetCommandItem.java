/*
 * Handles an item that opens a fleet menu when used in the air and toggles a ship's roster
 * membership when used on a ship. A toggle reads the player's admiral capability. A ship already
 * in the roster is removed; otherwise it goes into the first free slot of the currently selected
 * fleet. Every toggle that reaches the capability shows a status message and resyncs the roster to
 * the client, whatever the result.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.command.PointerCommands;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetRosterTransaction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class FleetCommandItem extends Item {
	public FleetCommandItem() {
		super(new Properties().stacksTo(1));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
			// The menu is built from the captured serverPlayer, and the menuPlayer argument is
			// ignored.
			serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) ->
					new FleetCommandMenu(id, serverPlayer), Component.translatable("container.shincolle.fleet_command")));
		}
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
	}

	@Override
	public InteractionResult interactLivingEntity(
			ItemStack stack,
			Player player,
			LivingEntity target,
			InteractionHand hand
	) {
		if (!(target instanceof PlayableShipEntity ship)) return InteractionResult.PASS;
		// The client returns success without changing anything; the roster changes only on the
		// server.
		if (player.level().isClientSide()) return InteractionResult.SUCCESS;
		if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.FAIL;
		return interactWithShip(serverPlayer, ship);
	}

	/**
	 * A player without the admiral capability gets FAIL with no message and no sync.
	 */
	public static InteractionResult interactWithShip(ServerPlayer player, PlayableShipEntity ship) {
		return AdmiralCapabilities.get(player)
				.map(admiral -> {
					AdmiralFleetRoster roster = admiral.fleetRoster();
					int fleet = roster.selectedFleet();
					var identity = FleetRosterTransaction.ShipIdentity.of(ship);
					FleetRosterTransaction.Result result;
					if (roster.contains(ship.getUUID())) {
						result = FleetRosterTransaction.remove(roster, player.getUUID(), identity);
					} else {
						// Checks the six slots in order, so with slots 0 and 1 taken the ship goes
						// into slot 2.
						int slot = firstEmptySlot(roster, fleet);
						// A full fleet is reported as SLOT_OCCUPIED without calling assign.
						result = slot < 0
								? FleetRosterTransaction.Result.SLOT_OCCUPIED
								: FleetRosterTransaction.assign(roster, player.getUUID(), identity, fleet, slot);
					}
					// The message key comes from the lowercased result name, so SLOT_OCCUPIED
					// becomes message.shincolle.fleet_command.slot_occupied.
					player.displayClientMessage(Component.translatable(
							"message.shincolle.fleet_command." + result.name().toLowerCase()), true);
					// Runs on failure as well as success, so the client view matches the server
					// roster after every attempt.
					PointerCommands.syncRoster(player);
					return result == FleetRosterTransaction.Result.SUCCESS
							? InteractionResult.CONSUME : InteractionResult.FAIL;
				})
				.orElse(InteractionResult.FAIL);
	}

	private static int firstEmptySlot(AdmiralFleetRoster roster, int fleet) {
		for (int slot = 0; slot < 6; slot++) {
			if (roster.member(fleet, slot).isEmpty()) return slot;
		}
		return -1;
	}
}
