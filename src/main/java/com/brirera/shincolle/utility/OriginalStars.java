package com.brirera.shincolle.utility;

import com.brirera.shincolle.entity.definition.ShipClass;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.reference.Values;

/**
 * Star rating of an original ship class: 3 for a hime, 2 for battleships, carriers and the male
 * originals, 1 for the others; 0 for an unknown class, the soldier and the beasts.
 */
public final class OriginalStars {
    private OriginalStars() {}

    public static int of(int shipClass) {
        if (!Values.ShipAttrMap.containsKey(shipClass) || OriginalsHelper.beastClass(shipClass)) return 0;
        if (EntityMaleOriginal.isMaleClass(shipClass)) return 2;
        ShipDefinition d = Values.ShipAttrMap.get(shipClass);
        if (d == null) return 0;
        if (d.id().contains("hime")) return 3;
        ShipClass c = d.shipClass();
        return c == ShipClass.BATTLESHIP || c == ShipClass.AVIATION_BATTLESHIP || c == ShipClass.CARRIER ? 2 : 1;
    }
}
