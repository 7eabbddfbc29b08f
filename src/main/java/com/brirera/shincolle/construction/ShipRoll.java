/*
 * Picks the entity type that a construction produces from its materials. rollId hands the SMALL or
 * LARGE entry list, the materials and the size flag to LegacyRoll.rollType, which returns an
 * integer id. type then resolves that id through the Types table. Every id listed in SMALL and
 * LARGE has a table entry, and any other id falls back to ABYSSAL_DESTROYER_I.
 */
package com.brirera.shincolle.construction;

import com.brirera.shincolle.init.ModEntities;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public final class ShipRoll {

    /**
     * A holder class, so TYPES is built on the first type() call rather than when ShipRoll loads.
     * It stores suppliers, so each entity type is fetched only at lookup.
     */
    private static final class Types {
        private static final Map<Integer, Supplier<? extends EntityType<?>>> TYPES = Map.ofEntries(
                Map.entry(0, ModEntities.ABYSSAL_DESTROYER_I),
                Map.entry(1, ModEntities.ABYSSAL_DESTROYER_RO),
                Map.entry(2, ModEntities.ABYSSAL_DESTROYER_HA),
                Map.entry(3, ModEntities.ABYSSAL_DESTROYER_NI),
                Map.entry(9, ModEntities.HEAVY_CRUISER_RI),
                Map.entry(10, ModEntities.HEAVY_CRUISER_NE),
                Map.entry(12, ModEntities.CARRIER_WO),
                Map.entry(13, ModEntities.BATTLESHIP_RU),
                Map.entry(14, ModEntities.BATTLESHIP_TA),
                Map.entry(15, ModEntities.BATTLESHIP_RE),
                Map.entry(16, ModEntities.TRANSPORT_WA),
                Map.entry(17, ModEntities.SUBMARINE_KA),
                Map.entry(18, ModEntities.SUBMARINE_YO),
                Map.entry(19, ModEntities.SUBMARINE_SO),
                Map.entry(20, ModEntities.CARRIER_HIME),
                Map.entry(21, ModEntities.AIRFIELD_HIME),
                Map.entry(26, ModEntities.BATTLESHIP_HIME),
                Map.entry(27, ModEntities.DESTROYER_HIME),
                Map.entry(28, ModEntities.HARBOUR_HIME),
                Map.entry(29, ModEntities.ISOLATED_HIME),
                Map.entry(30, ModEntities.MIDWAY_HIME),
                Map.entry(31, ModEntities.NORTHERN_HIME),
                Map.entry(33, ModEntities.CARRIER_WD),
                Map.entry(44, ModEntities.SUBMARINE_HIME),
                Map.entry(49, ModEntities.CA_HIME),
                Map.entry(72, ModEntities.SUBMARINE_NEW_HIME));
    }

    private ShipRoll() {}

    /**
     * The small flag both selects the entry list and is passed on to rollType.
     */
    public static int rollId(int[] materials, boolean small, RandomSource random) {
        return LegacyRoll.rollType(small ? SMALL : LARGE, materials, small, random);
    }

    public static EntityType<?> roll(int[] materials, boolean small, RandomSource random) {
        return type(rollId(materials, small, random));
    }

    /**
     * Unknown ids resolve to ABYSSAL_DESTROYER_I instead of null, so roll never returns null.
     */
    public static EntityType<?> type(int legacyId) {
        Supplier<? extends EntityType<?>> type = Types.TYPES.get(legacyId);
        return (type == null ? ModEntities.ABYSSAL_DESTROYER_I : type).get();
    }

    /**
     * The first value of each entry is an id from Types.TYPES. List.of keeps this order, in which
     * the second values run 80 up to 256.
     */
    static final List<LegacyRoll.Entry> SMALL = List.of(
            new LegacyRoll.Entry(0, 80, 0),
            new LegacyRoll.Entry(1, 90, 0),
            new LegacyRoll.Entry(2, 100, 0),
            new LegacyRoll.Entry(3, 110, 0),
            new LegacyRoll.Entry(16, 120, 1),
            new LegacyRoll.Entry(17, 140, 2),
            new LegacyRoll.Entry(18, 160, 2),
            new LegacyRoll.Entry(19, 180, 2),
            new LegacyRoll.Entry(9, 200, 2),
            new LegacyRoll.Entry(10, 256, 2));

    /**
     * The large pool has non-decreasing second values from 500 to 5000, and each first value is
     * again a Types.TYPES key.
     */
    static final List<LegacyRoll.Entry> LARGE = List.of(
            new LegacyRoll.Entry(27, 500, 0),
            new LegacyRoll.Entry(12, 650, 3),
            new LegacyRoll.Entry(14, 800, 2),
            new LegacyRoll.Entry(13, 800, 2),
            new LegacyRoll.Entry(49, 2000, 2),
            new LegacyRoll.Entry(31, 2600, 1),
            new LegacyRoll.Entry(72, 2600, 2),
            new LegacyRoll.Entry(29, 2700, 1),
            new LegacyRoll.Entry(28, 2800, 1),
            new LegacyRoll.Entry(21, 3000, 1),
            new LegacyRoll.Entry(20, 3000, 3),
            new LegacyRoll.Entry(44, 3500, 2),
            new LegacyRoll.Entry(15, 3800, 2),
            new LegacyRoll.Entry(26, 4600, 2),
            new LegacyRoll.Entry(30, 4800, 1),
            new LegacyRoll.Entry(33, 5000, 3));
}
