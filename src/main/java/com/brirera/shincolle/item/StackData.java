package com.brirera.shincolle.item;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * A stack's own data, kept as one compound in the custom-data component. Reads hand out copies;
 * an edit that leaves the compound empty removes the component.
 */
public final class StackData {
	private StackData() {}

	/** A copy of the stack's data, or null when it has none. */
	@Nullable
	public static CompoundTag get(final ItemStack stack) {
		final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		return data == null ? null : data.copyTag();
	}

	public static boolean has(final ItemStack stack) {
		return stack.has(DataComponents.CUSTOM_DATA);
	}

	/** Read-modify-write of the stack's data. */
	public static void update(final ItemStack stack, final Consumer<CompoundTag> edit) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, edit);
	}

	public static void remove(final ItemStack stack, final String key) {
		update(stack, tag -> tag.remove(key));
	}

	/** A copy of the compound under {@code key}, or null when there is none. */
	@Nullable
	public static CompoundTag getCompound(final ItemStack stack, final String key) {
		final CompoundTag tag = get(stack);
		return tag != null && tag.contains(key, Tag.TAG_COMPOUND) ? tag.getCompound(key) : null;
	}
}
