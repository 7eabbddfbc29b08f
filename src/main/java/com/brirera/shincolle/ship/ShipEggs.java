/*
 * Links ship entity types to their spawn egg items and builds the egg stacks used when ships die
 * or are defeated. An egg carries a ship's captured state as a compound under DATA_TAG inside the
 * stack's custom data, and data and hasData read it back. eggOf looks up a lazily built map of the
 * ShipSpawnEggItem instances in the shincolle namespace. deathEgg fills an egg with the ship's
 * data, hostileDrop rolls whether a hostile ship drops a blank egg, and spawnEgg places an egg
 * item in the world.
 */
package com.brirera.shincolle.ship;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.item.ShipSpawnEggItem;
import com.brirera.shincolle.item.StackData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Spawn-egg data, drops and placement rules. */
public final class ShipEggs {
	public static final String DATA_TAG = "ShipData";
	public static final String OWNER_NAME_TAG = "OwnerName";
	public static final String CUSTOM_NAME_TAG = "ShipCustomName";
	public static final int LEVELS_PER_EXPERIENCE_LEVEL = 3;
	/**
	 * Built by eggs() on first use and never rebuilt, so it only sees items registered by then.
	 */
	private static Map<EntityType<?>, Item> eggsByType;

	private ShipEggs() {
	}

	public static CompoundTag data(ItemStack stack) {
		// Gives null when the stack has no custom data or no compound under DATA_TAG.
		return StackData.get(stack) != null && StackData.get(stack).contains(DATA_TAG, Tag.TAG_COMPOUND)
				? StackData.get(stack).getCompound(DATA_TAG) : null;
	}

	public static boolean hasData(ItemStack stack) {
		return data(stack) != null;
	}

	public static int requiredLevels(CompoundTag data) {
		// Every three ship levels cost one experience level, rounding down: level 10 needs 3,
		// level 2 needs 0, and a negative level counts as 0.
		return Math.max(0, data.getInt("ShipLevel")) / LEVELS_PER_EXPERIENCE_LEVEL;
	}

	public static ItemStack eggOf(EntityType<?> type) {
		Item item = eggs().get(type);
		return item == null ? ItemStack.EMPTY : new ItemStack(item);
	}

	public static ItemStack deathEgg(PlayableShipEntity ship) {
		ItemStack stack = eggOf(ship.getType());
		if (stack.isEmpty()) return stack;
		// Stores the ship's captured state under DATA_TAG, where data() reads it back later.
		StackData.update(stack, tag -> tag.put(DATA_TAG, ship.captureEggData(true)));
		return stack;
	}

	public static ItemStack hostileDrop(PlayableShipEntity ship, RandomSource random) {
		// Drop chance by scale: 0 gives 1 in 5, 1 gives 1 in 3, 2 gives 9 in 10, and any other
		// value always drops.
		boolean drops = switch (ship.scaleLevel()) {
			case 0 -> random.nextInt(5) == 0;
			case 1 -> random.nextInt(3) == 0;
			case 2 -> random.nextInt(10) > 0;
			default -> true;
		};
		if (!drops) return ItemStack.EMPTY;
		// A "_mob" variant drops the egg of its base ship type when one exists.
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(ship.getType());
		if (id != null && id.getPath().endsWith("_mob")) {
			EntityType<?> base = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath(
					id.getNamespace(), id.getPath().substring(0,
							id.getPath().length() - "_mob".length())));
			if (base != null) {
				ItemStack stack = eggOf(base);
				if (!stack.isEmpty()) return stack;
			}
		}
		// Used when the id has no _mob suffix or the base type has no egg; the result may still be
		// empty.
		return eggOf(ship.getType());
	}

	/** Spawns a floating, invulnerable egg item at the given position. */
	public static ItemEntity spawnEgg(ServerLevel level, Vec3 at, ItemStack egg) {
		ItemEntity item = new ItemEntity(level, at.x, at.y + 0.5D, at.z, egg);
		item.setDeltaMovement(Vec3.ZERO);
		item.setNoGravity(true);
		item.setInvulnerable(true);
		item.setPickUpDelay(10);
		// Only eggs carrying ship data are kept from despawning, so blank eggs expire normally.
		if (ShipEggs.hasData(egg)) item.setUnlimitedLifetime();
		level.addFreshEntity(item);
		return item;
	}

	/**
	 * Synchronized so that concurrent first calls build and publish a single map.
	 */
	private static synchronized Map<EntityType<?>, Item> eggs() {
		if (eggsByType == null) {
			Map<EntityType<?>, Item> map = new HashMap<>();
			for (Item item : BuiltInRegistries.ITEM) {
				if (item instanceof ShipSpawnEggItem
						&& "shincolle".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())) {
					ItemStack probe = new ItemStack(item);
					// getType reads the type from a stack, hence the probe; putIfAbsent keeps the
					// first egg met in registry order when two eggs share a type.
					map.putIfAbsent(((ShipSpawnEggItem) item).getType(probe), item);
				}
			}
			eggsByType = map;
		}
		return eggsByType;
	}
}
