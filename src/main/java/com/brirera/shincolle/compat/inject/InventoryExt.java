package com.brirera.shincolle.compat.inject;

public interface InventoryExt {

    /** 主背包槽位。 */
    default net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> shincolle$getNonEquipmentItems() {
        // Returns the items list itself, so edits change the inventory.
        return ((net.minecraft.world.entity.player.Inventory) this).items;
    }
}
