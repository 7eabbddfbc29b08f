/*
 * Holds ship equipment in a NeoForge item handler where each slot takes at most one
 * ShipEquipmentItem. It notifies the owner through a callback on every slot change and sums the
 * equipped items' stats after enchantment adjustment.
 */
package com.brirera.shincolle.equipment;

import com.brirera.shincolle.item.ShipEquipmentItem;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class ShipEquipmentInventory extends ItemStackHandler {
    private final Runnable changeListener;

    public ShipEquipmentInventory(final int slots, final Runnable changeListener) {
        super(slots);
        if (slots < 0) {
            throw new IllegalArgumentException("slots must not be negative");
        }
        this.changeListener = Objects.requireNonNull(changeListener, "changeListener");
    }

    @Override
    public boolean isItemValid(final int slot, final ItemStack stack) {
        return stack.getItem() instanceof ShipEquipmentItem;
    }

    @Override
    public int getSlotLimit(final int slot) {
        return 1;
    }

    @Override
    protected void onContentsChanged(final int slot) {
        this.changeListener.run();
    }

    /**
     * Starts from EquipmentStats.NONE, so an empty inventory returns NONE. Empty or non-equipment
     * slots are skipped, and each equipped item's stats pass through
     * LegacyEnchantmentCombat.applyTo with its stack before being added.
     */
    public EquipmentStats combinedStats() {
        EquipmentStats total = EquipmentStats.NONE;
        for (int slot = 0; slot < this.getSlots(); slot++) {
            final ItemStack stack = this.getStackInSlot(slot);
            if (stack.getItem() instanceof ShipEquipmentItem equipment) {
                total = total.plus(LegacyEnchantmentCombat.applyTo(equipment.stats(), stack));
            }
        }
        return total;
    }
}
