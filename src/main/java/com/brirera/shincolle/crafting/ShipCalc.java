package com.brirera.shincolle.crafting;

import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.construction.ShipRoll;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.item.ConstructionEggItem;
import com.brirera.shincolle.reference.Values;

import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Ship class ids to entity names, and the class an egg hatches into.
 */
public final class ShipCalc {
    private ShipCalc() {}

    /** The classes that only the legacy entity registry (init/ModEntity) holds. */
    private static final Map<Integer, String> LEGACY = Map.ofEntries(
            Map.entry(80, "entitysoldier"), Map.entry(81, "entitymikasa"), Map.entry(82, "entityhayabusa"),
            Map.entry(83, "entityraijin"), Map.entry(84, "entityaotaka"), Map.entry(85, "entitykaio"),
            Map.entry(86, "entityharborwarden"), Map.entry(87, "entityphantom"),
            Map.entry(93, "entitycompisolatedmount"), Map.entry(94, "entitycompmidwaymount"),
            Map.entry(98, "entitycomprensouhou"), Map.entry(99, "entitycomprensouhous"));

    /** "shincolle:&lt;id&gt;" of the class's entity type; null for an unknown class. */
    public static String getEntityToSpawnName(int shipClass) {
        ShipDefinition d = Values.ShipAttrMap.get(shipClass);
        String name = d != null ? d.id() : LEGACY.get(shipClass);
        return name == null ? null : "shincolle:" + name;
    }

    /** Rolls a class from the egg's materials; meta 0 is the small egg. */
    public static int rollShipType(ItemStack egg) {
        return ShipRoll.rollId(ConstructionEggItem.materials(egg), LegacyItems.getMeta(egg) == 0, RandomSource.create());
    }
}
