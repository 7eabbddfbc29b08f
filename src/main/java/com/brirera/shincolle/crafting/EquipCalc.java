package com.brirera.shincolle.crafting;

import com.brirera.shincolle.construction.EquipRoll;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Equipment by legacy id and the construction type rows, from {@link EquipRoll}.
 */
public final class EquipCalc {
    private EquipCalc() {}

    public static ItemStack stackOf(int equipId) {
        return EquipRoll.stackOf(equipId);
    }

    /** Rows {type, base total, main material index} of small construction. */
    public static List<int[]> equipSmall() {
        return EquipRoll.typeRows(true);
    }

    public static List<int[]> equipLarge() {
        return EquipRoll.typeRows(false);
    }
}
