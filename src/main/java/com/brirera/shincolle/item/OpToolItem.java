/*
 * An item that stacks to one and acts only on the server. Clicking a living entity passes the
 * player and the entity's type to ShipUnattackableLists.toggle, and using it in the air passes the
 * player to ShipUnattackableLists.print.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.entity.command.ShipUnattackableLists;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Clicking a creature adds its kind to, or takes it off, the player's list of kinds the fleet
 * leaves alone; clicking the air prints the list.
 */
public final class OpToolItem extends Item {
	public OpToolItem() {
		super(new Properties().stacksTo(1));
	}

	@Override
	public InteractionResult interactLivingEntity(final ItemStack stack, final Player player, final LivingEntity target,
			final InteractionHand hand) {
		// The client-side player is not a ServerPlayer, so the list changes only on the server.
		if (player instanceof ServerPlayer admiral) {
			ShipUnattackableLists.toggle(admiral, target.getType());
		}
		// sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
		// server, whether or not a list changed.
		return InteractionResult.sidedSuccess(player.level().isClientSide);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
		// As with entity clicks, only the server prints the list.
		if (player instanceof ServerPlayer admiral) {
			ShipUnattackableLists.print(admiral);
		}
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
	}
}
