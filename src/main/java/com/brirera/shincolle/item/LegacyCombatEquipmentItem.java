/*
 * Wraps a combat equipment definition as an item, taking its stats from the definition and keeping
 * the definition for later lookup.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.equipment.LegacyCombatEquipment;

public final class LegacyCombatEquipmentItem extends ShipEquipmentItem {
	private final LegacyCombatEquipment definition;

	public LegacyCombatEquipmentItem(LegacyCombatEquipment definition) {
		super(definition.stats());
		this.definition = definition;
	}

	public LegacyCombatEquipment definition() {
		return definition;
	}
}
