/*
 * Turns support equipment definitions into items, taking stats from the definition and adding
 * tooltip lines chosen by which definition it is. energyStorage builds an energy view over a stack
 * whose stored amount lives in the DRUM_ENERGY data component. For the empty drum, the tooltip
 * reads that amount through the item energy capability.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.config.LogisticsConfig;
import com.brirera.shincolle.equipment.EnchantShellEffects;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModDataComponents;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class LegacySupportEquipmentItem extends ShipEquipmentItem {
	private final LegacySupportEquipment definition;

	public LegacySupportEquipmentItem(LegacySupportEquipment definition) {
		super(definition.stats());
		this.definition = definition;
	}

	public LegacySupportEquipment definition() { return definition; }

	public static IEnergyStorage energyStorage(ItemStack stack) {
		// Each call returns a new wrapper that keeps no count of its own. Every read goes back to
		// the stack, so several wrappers over one stack see the same value.
		return new IEnergyStorage() {
			@Override
			public int receiveEnergy(int amount, boolean simulate) {
				// Clamps the amount to the free space and never below zero. With 150,000 stored
				// and a capacity of 160,000, a request to receive 20,000 accepts 10,000.
				int accepted = Math.max(0, Math.min(amount, getMaxEnergyStored() - getEnergyStored()));
				// A simulated call reports the amount without writing the component.
				if (!simulate && accepted > 0)
					stack.set(ModDataComponents.DRUM_ENERGY, getEnergyStored() + accepted);
				return accepted;
			}

			@Override
			public int extractEnergy(int amount, boolean simulate) {
				int extracted = Math.max(0, Math.min(amount, getEnergyStored()));
				if (!simulate && extracted > 0)
					stack.set(ModDataComponents.DRUM_ENERGY, getEnergyStored() - extracted);
				return extracted;
			}

			@Override
			public int getEnergyStored() {
				// A missing component counts as 0, and a negative stored value reads as 0.
				return Math.max(0, stack.getOrDefault(ModDataComponents.DRUM_ENERGY, 0));
			}

			@Override
			public int getMaxEnergyStored() {
				// Capacity comes from config, with 160,000 as the fallback, but never falls below
				// the amount already stored. A stack holding more than a lowered capacity
				// therefore reports itself full, and receiveEnergy accepts nothing.
				return Math.max(getEnergyStored(), LogisticsConfig.value(LogisticsConfig.BATTERY_CAPACITY, 160_000));
			}

			@Override
			public boolean canExtract() {
				return true;
			}

			@Override
			public boolean canReceive() {
				return true;
			}
		};
	}

	@Override
	public void appendHoverText(
			ItemStack stack,
			TooltipContext context,
			List<Component> tooltip,
			TooltipFlag flag
	) {
		super.appendHoverText(stack, context, tooltip, flag);
		if (definition == LegacySupportEquipment.EMPTY_AMMUNITION) {
			// Shows the chance as stored, the level as amplifier plus one, and the duration in
			// seconds at 20 ticks each, so 200 ticks shows as 10.
			EnchantShellEffects.read(stack).forEach(effect -> tooltip.add(Component.translatable(
					"tooltip.shincolle.enchant_shell.effect",
					effect.chance(),
					effect.potion().value().getDisplayName(),
					effect.amplifier() + 1,
					effect.ticks() / 20
			)));
		}
		// These checks don't exclude each other, so a definition with the drum role that is also
		// FUEL_DRUM gets both the cargo line and the pump line.
		if (definition.role() == LegacySupportEquipment.Role.DRUM) {
			tooltip.add(Component.translatable("tooltip.shincolle.drum.cargo"));
		}
		if (definition == LegacySupportEquipment.FUEL_DRUM) {
			tooltip.add(Component.translatable("tooltip.shincolle.drum.pump"));
		}
		if (definition == LegacySupportEquipment.EMPTY_DRUM) {
			// Adds the stored and maximum energy line only when the stack provides an energy
			// capability.
			IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
			if (storage != null) {
				tooltip.add(Component.translatable(
						"tooltip.shincolle.drum.energy",
						storage.getEnergyStored(),
						storage.getMaxEnergyStored()
				));
			}
		}
		if (definition == LegacySupportEquipment.COMPASS_EQUIPMENT) {
			tooltip.add(Component.translatable("tooltip.shincolle.compass.chunks"));
		}
	}
}
