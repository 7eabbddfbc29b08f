package com.brirera.shincolle.reference;

import com.brirera.shincolle.construction.EquipRoll;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Legacy lookup tables by id, built from the ship definitions and the equipment table.
 */
public final class Values {
    private Values() {}

    /** Ship class id -> definition; the legacy-only classes (soldier, male originals, companions) map to null. */
    public static final Map<Integer, ShipDefinition> ShipAttrMap = new HashMap<>();
    /** Equipment id -> {enchant pool, type, rarity 1000..4000}. */
    public static final Map<Integer, int[]> EquipAttrsMisc = EquipRoll.attrsMisc();

    static {
        for (Field f : ShipDefinitions.class.getFields()) {
            try {
                if (f.get(null) instanceof ShipDefinition d) ShipAttrMap.put(d.legacyClassId(), d);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int cls : new int[] {80, 81, 82, 83, 84, 85, 86, 87, 93, 94, 98, 99}) ShipAttrMap.put(cls, null);
    }
}
