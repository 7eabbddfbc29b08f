/*
 * Opens the admiral desk menu from a held page on the server, with the page's function number
 * passed into the menu. Team data is sent to the player first. The menu then opens at the player's
 * position with the flag set to true. The extra buffer carries the same position, flag and
 * function so the client can build a matching menu.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.team.TeamSync;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** 司令辦公桌用途頁 */
public final class DeskPageItem extends Item {
	private final int function;

	public DeskPageItem(int function) {
		super(new Properties().stacksTo(1));
		this.function = function;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
			TeamSync.sendTo(serverPlayer);
			serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new AdmiralDeskMenu(
							id, inventory, opener.blockPosition(), true, function),
					stack.getHoverName()),
					(Consumer<RegistryFriendlyByteBuf>) buffer -> {
						buffer.writeBlockPos(player.blockPosition());
						buffer.writeBoolean(true);
						buffer.writeVarInt(function);
					});
		}
		// sidedSuccess takes the client flag, so both the client call and the server call report a
		// successful use.
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}
}
