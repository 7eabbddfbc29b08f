package com.brirera.shincolle.item;

import com.brirera.shincolle.construction.EquipRoll;
import com.brirera.shincolle.equipment.EquipmentStats;
import com.brirera.shincolle.equipment.EquipmentTooltip;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Ship equipment item carrying its equipment stats.
 */
public class ShipEquipmentItem extends Item {

    private final EquipmentStats stats;

    public ShipEquipmentItem(EquipmentStats stats) {
        super(new Properties().stacksTo(1));
        // A null stats value fails at construction with NullPointerException. The stats stay fixed
        // for the item's lifetime.
        this.stats = Objects.requireNonNull(stats, "stats");
    }

    public EquipmentStats stats() {
        return stats;
    }

    /** The legacy equip id (EquipRoll); each piece is its own item, so the meta is not read. */
    public int getEquipID(int meta) {
        return EquipRoll.idOf(this);
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flags) {
        // The base tooltip lines come first, followed by the stats lines.
        super.appendHoverText(stack, context, lines, flags);
        EquipmentTooltip.append(stats, lines);
    }
}
