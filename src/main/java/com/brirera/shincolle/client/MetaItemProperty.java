/*
 * Registers a numeric item-model property under the id shincolle:meta. For a BasicItem stack it
 * reports the icon index picked from the stack's legacy meta, divided by 100, so a range-select
 * model can map each index to its own texture; any other item reports 0.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.item.BasicItem;
import com.mojang.serialization.MapCodec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Feeds the item model system the legacy icon index, scaled by 1/100, so one multi-variant item
 * keeps all its textures.
 */
@Environment(EnvType.CLIENT)
public record MetaItemProperty() implements RangeSelectItemModelProperty {

	public static final MapCodec<MetaItemProperty> MAP_CODEC = MapCodec.unit(new MetaItemProperty());

	public static void register() {
		net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperties.ID_MAPPER
				.put(net.minecraft.resources.Identifier.fromNamespaceAndPath("shincolle", "meta"), MAP_CODEC);
	}

	@Override
	public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
		// The small offset puts the value just above its threshold rather than on it: icon 7 gives
		// 0.071, not exactly 0.07.
		return stack.getItem() instanceof BasicItem item
				? item.getIconFromDamage(LegacyItems.getMeta(stack)) / 100f + 0.001f // +ε into its own range bin
				: 0f;
	}

	@Override
	public MapCodec<MetaItemProperty> type() {
		return MAP_CODEC;
	}
}
