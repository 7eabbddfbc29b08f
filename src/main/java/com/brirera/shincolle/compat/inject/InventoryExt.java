package com.brirera.shincolle.compat.inject;

public interface InventoryExt {

    /** 主背包槽位。 */
    default net.minecraft.class_2371<net.minecraft.class_1799> shincolle$getNonEquipmentItems() {
        // Returns the field_7547 list itself, so edits change the inventory.
        return ((net.minecraft.class_1661) this).field_7547;
    }
}
