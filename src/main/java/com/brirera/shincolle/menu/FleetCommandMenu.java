/*
 * A slotless menu for stepping through nine fleets and six formations and watching the selected
 * fleet's six members. On the server, each read of the data queries the player's admiral
 * capability afresh. On the client, a blank SimpleContainerData is filled by sync, and the
 * accessors rebuild entity ids from their two halves. Buttons change the roster on the server only
 * and then push it out through PointerCommands.syncRoster. Without the capability, every read
 * gives 0 and every button returns false.
 */
package com.brirera.shincolle.menu;

import com.brirera.shincolle.entity.command.PointerCommands;
import com.brirera.shincolle.init.ModMenus;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetEntityResolver;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Has no item slots. Data layout: 0 is the selected fleet, 1 its formation, 2–7 the status of
 * members 0–5, 8–13 the low 16 bits of their entity ids, and 14–19 the high 16 bits.
 */
public final class FleetCommandMenu extends AbstractContainerMenu {
	public static final int BUTTON_PREVIOUS_FLEET = 0;
	public static final int BUTTON_NEXT_FLEET = 1;
	public static final int BUTTON_PREVIOUS_FORMATION = 2;
	public static final int BUTTON_NEXT_FORMATION = 3;

	private static final int MEMBER_STATUS_OFFSET = 2;
	private static final int MEMBER_ENTITY_ID_OFFSET = 8;
	private static final int MEMBER_ENTITY_ID_HIGH_OFFSET = 14;
	private static final int DATA_COUNT = 20;

	private final Player player;
	private final ContainerData data;

	public static FleetCommandMenu clientMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
		// The buffer is ignored; the client menu binds to its own local player.
		return new FleetCommandMenu(id, inventory.player, new SimpleContainerData(DATA_COUNT));
	}

	public FleetCommandMenu(int id, ServerPlayer player) {
		this(id, player, serverData(player));
	}

	private FleetCommandMenu(int id, Player player, ContainerData data) {
		super(ModMenus.FLEET_COMMAND.get(), id);
		this.player = player;
		this.data = data;
		checkContainerDataCount(data, DATA_COUNT);
		addDataSlots(data);
	}

	@Override
	public boolean stillValid(Player player) {
		// Compares UUIDs with the player who opened the menu, so it stays valid only for that
		// player while alive.
		return player.isAlive() && player.getUUID().equals(this.player.getUUID());
	}

	@Override
	public boolean clickMenuButton(Player player, int button) {
		// A client-side Player fails the ServerPlayer test, so roster changes happen only on the
		// server.
		if (!stillValid(player) || !(player instanceof ServerPlayer serverPlayer)) {
			return false;
		}
		return AdmiralCapabilities.get(serverPlayer).map(admiral -> {
			AdmiralFleetRoster roster = admiral.fleetRoster();
			switch (button) {
				// Adding 9 before subtracting keeps the modulus non-negative, so previous from
				// fleet 0 wraps to 8 and next from 8 wraps to 0.
				case BUTTON_PREVIOUS_FLEET -> roster.selectFleet(
						(roster.selectedFleet() + 9 - 1) % 9);
				case BUTTON_NEXT_FLEET -> roster.selectFleet(
						(roster.selectedFleet() + 1) % 9);
				// Adding 5 modulo 6 steps back by one, so formation 0 goes to 5.
				case BUTTON_PREVIOUS_FORMATION -> roster.setFormation(
						roster.selectedFleet(),
						(roster.formation(roster.selectedFleet()) + 5) % 6);
				case BUTTON_NEXT_FORMATION -> roster.setFormation(
						roster.selectedFleet(),
						(roster.formation(roster.selectedFleet()) + 1) % 6);
				default -> {
					return false;
				}
			}
			// Reached only after one of the four known buttons has changed the roster.
			PointerCommands.syncRoster(serverPlayer);
			return true;
		}).orElse(false);
	}

	public int selectedFleet() {
		return this.data.get(0);
	}

	public int formation() {
		return this.data.get(1);
	}

	public int memberStatus(int slot) {
		return slot >= 0 && slot < 6
				? this.data.get(MEMBER_STATUS_OFFSET + slot)
				: 0;
	}

	public int memberEntityId(int slot) {
		// Example: entity id 70000 arrives as 1 in the high slot and 4464 in the low slot, and (1
		// << 16) | 4464 gives 70000. An unresolved member sends −1 and 0xFFFF, which recombine to
		// −1.
		return slot >= 0 && slot < 6
				? (this.data.get(MEMBER_ENTITY_ID_HIGH_OFFSET + slot) << 16)
						| (this.data.get(MEMBER_ENTITY_ID_OFFSET + slot) & 0xFFFF)
				: -1;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		return ItemStack.EMPTY;
	}

	private static ContainerData serverData(ServerPlayer player) {
		return new ContainerData() {
			@Override
			public int get(int index) {
				// The member is resolved again for every index read, so one sync pass resolves
				// each member three times: once for status and once for each id half.
				return AdmiralCapabilities.get(player).map(admiral -> {
					AdmiralFleetRoster roster = admiral.fleetRoster();
					int fleet = roster.selectedFleet();
					if (index == 0) {
						return fleet;
					}
					if (index == 1) {
						return roster.formation(fleet);
					}
					if (index >= MEMBER_STATUS_OFFSET && index < MEMBER_STATUS_OFFSET + 6) {
						int slot = index - MEMBER_STATUS_OFFSET;
						return FleetEntityResolver.resolveMember(
								player.serverLevel(), roster, player.getUUID(), fleet, slot).status().ordinal();
					}
					// Indices 8–13 map to the low halves of slots 0–5, 14–19 to the high halves.
					// Any index past 19 reads -1.
					boolean high = index >= MEMBER_ENTITY_ID_HIGH_OFFSET;
					int slot = index - (high ? MEMBER_ENTITY_ID_HIGH_OFFSET : MEMBER_ENTITY_ID_OFFSET);
					if (slot < 0 || slot >= 6) {
						return -1;
					}
					int entityId = FleetEntityResolver.resolveMember(
							player.serverLevel(), roster, player.getUUID(), fleet, slot)
							.resolvedShip()
							.map(ship -> ship.getId())
							.orElse(-1);
					// The arithmetic shift keeps −1 in the high half, so a missing ship still
					// reads −1 after recombining.
					return high ? entityId >> 16 : entityId & 0xFFFF;
				}).orElse(0);
			}

			@Override
			public void set(int index, int value) {
			}

			@Override
			public int getCount() {
				return DATA_COUNT;
			}
		};
	}
}
