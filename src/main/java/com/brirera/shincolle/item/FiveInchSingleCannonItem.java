/*
 * Defines ship equipment that adds 2.0 light attack damage and 1.0 light attack range and leaves
 * the first stat at zero.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.equipment.EquipmentStats;

public final class FiveInchSingleCannonItem extends ShipEquipmentItem {
	public static final double LIGHT_ATTACK_DAMAGE_BONUS = 2.0;
	public static final double LIGHT_ATTACK_RANGE_BONUS = 1.0;

	public FiveInchSingleCannonItem() {
		super(new EquipmentStats(0.0, LIGHT_ATTACK_DAMAGE_BONUS, LIGHT_ATTACK_RANGE_BONUS));
	}
}
