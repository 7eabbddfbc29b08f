package com.brirera.shincolle.item;

import com.brirera.shincolle.player.MarriageRingEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The marriage ring. Marrying is done by the ship; right-click switches the ring's active
 * abilities (flight in liquids, fire immunity, faster mining there) on or off.
 */
public final class MarriageRingItem extends Item {
	private static final String ACTIVE = "Active";

	public MarriageRingItem(final Properties properties) {
		super(properties);
	}

	public static boolean active(final ItemStack stack) {
		final CompoundTag tag = StackData.get(stack);
		return tag != null && tag.getBoolean(ACTIVE);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
		final ItemStack stack = player.getItemInHand(hand);
		if (!level.isClientSide) {
			final boolean on = !active(stack);
			StackData.update(stack, tag -> tag.putBoolean(ACTIVE, on));
			// Applied at once rather than on the next player tick.
			MarriageRingEvents.update(player);
		}
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}

	@Override
	public boolean isFoil(final ItemStack stack) {
		return active(stack);
	}
}
