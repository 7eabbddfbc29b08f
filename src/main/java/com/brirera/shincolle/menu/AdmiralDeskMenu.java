/*
 * A slotless menu for the admiral desk that carries a block position, a portable flag and a
 * starting function number from server to client. The client factory reads them in the order
 * position, boolean, varint, so whatever opens the menu must write them in that same order. Both
 * constructors end in ShipCollection.sync for the opening player, so it runs on the client menu as
 * well as the server one.
 */
package com.brirera.shincolle.menu;

import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModMenus;
import com.brirera.shincolle.player.ShipCollection;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

public final class AdmiralDeskMenu extends AbstractContainerMenu {
	private final ContainerLevelAccess access;
	private final boolean portable;
	private final int initialFunction;

	public AdmiralDeskMenu(int id, Inventory inventory, BlockPos blockPos) {
		this(id, inventory, blockPos, false, 0);
	}

	public AdmiralDeskMenu(int id, Inventory inventory, BlockPos blockPos,
			boolean portable, int initialFunction) {
		super(ModMenus.ADMIRAL_DESK.get(), id);
		// Built from the player's level and the given position, but only consulted by stillValid
		// when the menu is not portable.
		this.access = ContainerLevelAccess.create(inventory.player.level(), blockPos);
		this.portable = portable;
		this.initialFunction = initialFunction;
		ShipCollection.sync(inventory.player);
	}

	public static AdmiralDeskMenu clientMenu(int id, Inventory inventory, FriendlyByteBuf data) {
		BlockPos pos = data.readBlockPos();
		boolean portable = data.readBoolean();
		int function = data.readVarInt();
		return new AdmiralDeskMenu(id, inventory, pos, portable, function);
	}

	public int initialFunction() {
		return this.initialFunction;
	}

	public boolean portable() {
		return this.portable;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// There are no slots, so a shift-click never moves anything.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// A portable desk skips the block check entirely; otherwise the vanilla helper needs the
		// admiral desk block still at the position and the player near enough to it.
		return this.portable || stillValid(this.access, player, ModBlocks.ADMIRAL_DESK.get());
	}
}
