/*
 * Turns an owned ship into item drops when its owner, or a player with permission level 2, uses
 * the dismantle hammer on it. execute first gathers the recycled materials and copies of every
 * equipment and cargo stack, then spawns them all at the ship. Only after every spawn succeeds
 * does it empty the inventories, damage the hammer, discard the ship and play the dismantle sound.
 * If any drop fails to spawn, the drops already spawned are discarded and the ship is left
 * untouched.
 */
package com.brirera.shincolle.ship;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.construction.ShipRecycle;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.init.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Ship dismantling operation. */
public final class ShipDismantling {
	private ShipDismantling() {
	}

	/**
	 * Splits a quantity into full stacks plus a remainder; for example 150 of an item with max
	 * stack 64 gives 64, 64 and 22, while zero or a negative amount adds nothing.
	 */
	private static void addStacks(List<ItemStack> returns, Item item, int quantity) {
		while (quantity > 0) {
			int count = Math.min(quantity, item.getDefaultMaxStackSize());
			returns.add(new ItemStack(item, count));
			quantity -= count;
		}
	}

	public static boolean execute(PlayableShipEntity ship, ServerPlayer player, ItemStack hand) {
		if (!ship.isAlive() || ship.getOwnerUUID() == null
				|| (!ship.getOwnerUUID().equals(player.getUUID()) && !player.hasPermissions(2))
				|| !hand.is(ModItems.DISMANTLE_HAMMER.get())) return false;

		List<ItemStack> returns = new ArrayList<>();
		// kaitai gives per-material amounts, or null for a type with no recycle yield; its indices
		// must line up with the four materials listed below.
		int[] materials = ShipRecycle.kaitai(ship.getType(), ship.getRandom());
		if (materials != null) {
			List<Item> items = List.of(ModItems.GRUDGE.get(), ModItems.ABYSSIUM.get(),
					ModItems.AMMO.get(), ModItems.POLYMETAL.get());
			List<Item> blocks = List.of(ModItems.GRUDGE_BLOCK.get(), ModItems.ABYSSIUM_BLOCK.get(),
					ModItems.AMMO_CONTAINER.get(), ModItems.POLYMETAL_BLOCK.get());
			for (int index = 0; index < materials.length; index++) {
				// Block-yielding types convert each amount to storage blocks by integer division,
				// so 20 becomes 2 blocks and the other 2 units are not returned.
				if (ShipRecycle.usesBlocks(ship.getType())) {
					addStacks(returns, blocks.get(index), materials[index] / 9);
				} else addStacks(returns, items.get(index), materials[index]);
			}
		}

		for (int slot = 0; slot < ship.equipment().getSlots(); slot++) {
			ItemStack stack = ship.equipment().getStackInSlot(slot);
			if (!stack.isEmpty()) returns.add(stack.copy());
		}
		// The cargo is walked as a fixed 54 slots, so its handler must have at least that many.
		for (int slot = 0; slot < 54; slot++) {
			ItemStack stack = ship.cargo().getStackInSlot(slot);
			if (!stack.isEmpty()) returns.add(stack.copy());
		}

		// Undo all drops if any one of them cannot be spawned.
		List<ItemEntity> spawned = new ArrayList<>();
		for (ItemStack stack : returns) {
			ItemEntity drop = new ItemEntity(ship.level(), ship.getX(), ship.getY() + 0.5D,
					ship.getZ(), stack);
			if (!ship.level().addFreshEntity(drop)) {
				spawned.forEach(Entity::discard);
				return false;
			}
			spawned.add(drop);
		}

		// Inventories are cleared only after every drop exists, because the drops hold copies;
		// clearing earlier would lose items whenever a spawn failed.
		for (int slot = 0; slot < ship.equipment().getSlots(); slot++) {
			ship.equipment().setStackInSlot(slot, ItemStack.EMPTY);
		}
		for (int slot = 0; slot < 54; slot++) {
			ship.cargo().setStackInSlot(slot, ItemStack.EMPTY);
		}
		// Hammers used in creative mode take no durability damage.
		if (!player.getAbilities().instabuild) {
			hand.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
		}
		ship.discard();
		// The sound uses the discarded ship's last coordinates and its own pitch.
		ship.level().playSound(null, ship.getX(), ship.getY(), ship.getZ(),
				ModSounds.SHIP_KAITAI.get(), ship.getSoundSource(),
				ShipPresentationConfig.volume(0), ship.getVoicePitch());
		return true;
	}
}
