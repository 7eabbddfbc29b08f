/*
 * Custom crafting recipe taking a 3x3 grid with the empty-ammunition support item in the centre
 * and eight identical potions around it. It yields one copy of the centre item carrying the
 * potion's first effect as a single PList entry. matches checks the layout, assemble builds the
 * payload from slots 0 and 4, and getRemainingItems leaves no item in any slot.
 */
package com.brirera.shincolle.recipe;

import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.init.ModRecipeSerializers;
import com.brirera.shincolle.item.StackData;

import java.util.Iterator;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class EnchantShellRecipe extends CustomRecipe {
	public EnchantShellRecipe(final CraftingBookCategory category) {
		super(category);
	}

	@Override
	public boolean matches(final CraftingInput input, final Level level) {
		// Index 4 is the centre of the 3x3 grid, counted row by row from 0.
		if (input.width() != 3 || input.height() != 3
				|| !input.getItem(4).is(ModItems.SUPPORT_EQUIPMENT
						.get(LegacySupportEquipment.EMPTY_AMMUNITION).get())) {
			return false;
		}
		final ItemStack stack = input.getItem(0);
		// Slot 0 is the reference that the loop compares every other non-centre slot against,
		// components included.
		if (!stack.is(Items.POTION)) {
			return false;
		}
		// every slot except the centre must hold the same potion
		for (int i = 0; i < 9; i++) {
			if (i != 4 && !ItemStack.isSameItemSameComponents(stack, input.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ItemStack assemble(final CraftingInput input, final HolderLookup.Provider registries) {
		// The result copies the centre stack, so a PList it already carries is read back below.
		final ItemStack result = input.getItem(4).copyWithCount(1);
		final PotionContents contents = input.getItem(0).get(DataComponents.POTION_CONTENTS);
		if (contents == null) {
			return result;
		}
		// Only the first effect is used; a potion with no contents or no effects yields the centre
		// item unchanged.
		final Iterator<MobEffectInstance> iterator = contents.getAllEffects().iterator();
		if (!iterator.hasNext()) {
			return result;
		}
		final MobEffectInstance effect = iterator.next();
		// An effect without a registry key gives an empty id.
		final String id = effect.getEffect().unwrapKey()
				.map(key -> key.location().toString())
				.orElse("");
		final CompoundTag oldWrapper = StackData.get(result);
		// List type 10 means compound; a missing or empty list reads as an empty compound.
		final CompoundTag existing = oldWrapper == null
				? new CompoundTag()
				: oldWrapper.getList("PList", 10).getCompound(0);
		// enchanting again with the same effect and level stacks duration and chance
		final boolean same = id.equals(existing.getString("PID"))
				&& effect.getAmplifier() == existing.getInt("PLV");
		final CompoundTag payload = new CompoundTag();
		payload.putString("PID", id);
		payload.putInt("PLV", effect.getAmplifier());
		// Example: a first coating gets 100 ticks and a chance of 20. Repeating with the same
		// effect and amplifier gives 120 and 30, and the chance stops at 100 after eight repeats.
		// The long addition avoids int overflow before the clamp.
		payload.putInt("PTick", same
				? (int) Math.min(Integer.MAX_VALUE, existing.getInt("PTick") + 20L)
				: 100);
		payload.putInt("PChance", same ? Math.min(100, existing.getInt("PChance") + 10) : 20);
		final ListTag list = new ListTag();
		list.add(payload);
		// The new single-entry list replaces the old one, so a different effect overwrites rather
		// than adds.
		StackData.update(result, tag -> tag.put("PList", list));
		return result;
	}

	/**
	 * Only a full 3x3 grid can hold this recipe.
	 */
	public boolean canCraftInDimensions(final int width, final int height) {
		return width == 3 && height == 3;
	}

	public RecipeSerializer<?> getSerializer() {
		return ModRecipeSerializers.ENCHANT_SHELL.get();
	}

	@Override
	public NonNullList<ItemStack> getRemainingItems(final CraftingInput input) {
		// Every slot's remainder is empty, so nothing stays in the grid after crafting.
		return NonNullList.withSize(input.size(), ItemStack.EMPTY);
	}
}
