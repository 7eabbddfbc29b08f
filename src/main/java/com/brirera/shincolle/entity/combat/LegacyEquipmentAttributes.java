package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.equipment.EquipmentStats;
import com.brirera.shincolle.equipment.LegacyEnchantmentCombat;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.item.LegacyCombatEquipmentItem;
import com.brirera.shincolle.item.LegacySupportEquipmentItem;
import com.brirera.shincolle.item.ShipEquipmentItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * The equipment term for ShipAttributeSnapshot.assemble: the enchantment-adjusted stats of every
 * equipped piece, summed into the 21 attribute slots.
 */
public final class LegacyEquipmentAttributes {
    private LegacyEquipmentAttributes() {}

    public static ShipAttributeSnapshot combined(ShipEquipmentInventory equipment) {
        double[] values = new double[21];
        for (int slot = 0; slot < equipment.getSlots(); slot++) {
            ItemStack stack = equipment.getStackInSlot(slot);
            if (!(stack.getItem() instanceof ShipEquipmentItem item)) continue;
            EquipmentStats stats = LegacyEnchantmentCombat.applyTo(item.stats(), stack);
            // Combat pieces keep their torpedo damage in the torpedo field and one aircraft total
            // for both air attacks, so a cannon raises light attack only. Support pieces keep
            // heavy, air light and air heavy in the heavy, torpedo and aircraft fields.
            boolean combat = item instanceof LegacyCombatEquipmentItem;
            values[1] += stats.lightAttackDamageBonus();
            values[2] += combat ? stats.torpedoDamageBonus() : stats.heavyAttackDamageBonus();
            values[3] += combat ? stats.aircraftDamageBonus() : stats.torpedoDamageBonus();
            values[4] += stats.aircraftDamageBonus();
            values[5] += stats.defenseBonus();
            values[6] += stats.attackSpeedBonus();
            values[7] += stats.movementSpeedBonus();
            values[8] += stats.lightAttackRangeBonus();
            values[9] += stats.criticalChanceBonus();
            values[10] += stats.doubleHitChanceBonus();
            values[11] += stats.tripleHitChanceBonus();
            // Support miss reduction is kept outside EquipmentStats; for other pieces it is the
            // accuracy column. Each Lure level adds a quarter: compass 0.05 with Lure I gives 0.0625.
            double miss = item instanceof LegacySupportEquipmentItem support
                    ? support.definition().missReduction() : stats.accuracyBonus();
            values[12] += miss * (1 + 0.25D * lure(stack));
            values[13] += stats.antiAirBonus();
            values[14] += stats.antiSubBonus();
            values[15] += stats.evasionBonus();
            // The compass adds half of the experience awarded.
            if (item instanceof LegacySupportEquipmentItem support
                    && support.definition() == LegacySupportEquipment.COMPASS_EQUIPMENT) values[16] += 0.5D;
            values[17] += stats.grudgeSupplyMultiplierBonus();
            values[18] += stats.ammoSupplyMultiplierBonus();
        }
        return ShipAttributeSnapshot.fromValues(values);
    }

    private static int lure(ItemStack stack) {
        int level = 0;
        for (var entry : stack.getEnchantments().entrySet()) {
            if (entry.getKey().is(Enchantments.LURE)) level += Math.max(0, entry.getIntValue());
        }
        return level;
    }
}
