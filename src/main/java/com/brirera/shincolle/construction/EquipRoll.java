/*
 * Turns the material amounts spent on a construction into a random equipment item stack, which may
 * be enchanted. roll adds up the four materials. rollType then has LegacyRoll choose a type code
 * from the small or large type table. rollOfType weights every equip of that type by how far its
 * rarity mean lies from a scaled material total, lets LegacyRoll pick one, builds the stack and
 * passes it to enchant. The static EQUIPS table, indexed by id in BY_ID, backs every lookup helper
 * at the end of the class. Item suppliers are resolved only when a stack or item is actually
 * requested.
 */
package com.brirera.shincolle.construction;

import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModItems;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

/**
 * Construction equipment drop roller.
 */
public final class EquipRoll {

    /**
     * Static-only holder; there is nothing to instantiate.
     */
    private EquipRoll() {}
    
    // equip types (last two digits of each equip id)
    static final int CANNON_SI = 0, CANNON_TW_LO = 1, CANNON_TW_HI = 2, CANNON_TR = 3;
    /**
     * The thirty codes run from 0 to 29, and each one appears in exactly one of SMALL_TYPES and
     * LARGE_TYPES.
     */
    static final int TORPEDO_LO = 4, TORPEDO_HI = 5;
    static final int AIR_T_LO = 6, AIR_T_HI = 7, AIR_F_LO = 8, AIR_F_HI = 9, AIR_B_LO = 10, AIR_B_HI = 11;
    static final int AIR_R_LO = 12, AIR_R_HI = 13;
    static final int RADAR_LO = 14, RADAR_HI = 15;
    static final int TURBINE_LO = 16, TURBINE_HI = 17;
    static final int ARMOR_LO = 18, ARMOR_HI = 19;
    static final int GUN_LO = 20, GUN_HI = 21;
    static final int CATAPULT_LO = 22, CATAPULT_HI = 23;
    static final int DRUM_LO = 24, COMPASS_LO = 25, FLARE_LO = 26, SEARCHLIGHT_LO = 27;
    static final int AMMO_LO = 28, AMMO_HI = 29;

    /**
     * The small table has twelve types with means from 80 to 320, which is the scale of a small
     * build's material total. Each entry is read back by typeRows as {type, mean total, main
     * material}, with main material between 0 and 3.
     */
    static final List<LegacyRoll.Entry> SMALL_TYPES = List.of(
            new LegacyRoll.Entry(ARMOR_LO, 80, 1),
            new LegacyRoll.Entry(FLARE_LO, 80, 2),
            new LegacyRoll.Entry(SEARCHLIGHT_LO, 80, 0),
            new LegacyRoll.Entry(COMPASS_LO, 90, 0),
            new LegacyRoll.Entry(GUN_LO, 100, 2),
            new LegacyRoll.Entry(DRUM_LO, 120, 1),
            new LegacyRoll.Entry(AMMO_LO, 120, 2),
            new LegacyRoll.Entry(CANNON_SI, 128, 2),
            new LegacyRoll.Entry(TORPEDO_LO, 160, 2),
            new LegacyRoll.Entry(RADAR_LO, 200, 0),
            new LegacyRoll.Entry(AIR_R_LO, 256, 3),
            new LegacyRoll.Entry(CANNON_TW_LO, 320, 2));

    /**
     * The large table has the other eighteen types, with means from 500 to 5000 on a large build's
     * material total scale. The high-end cannon, aircraft, turbine and catapult types are
     * reachable only here.
     */
    static final List<LegacyRoll.Entry> LARGE_TYPES = List.of(
            new LegacyRoll.Entry(ARMOR_HI, 500, 1),
            new LegacyRoll.Entry(GUN_HI, 800, 2),
            new LegacyRoll.Entry(AMMO_HI, 1000, 2),
            new LegacyRoll.Entry(AIR_R_HI, 1000, 3),
            new LegacyRoll.Entry(TORPEDO_HI, 1200, 2),
            new LegacyRoll.Entry(TURBINE_LO, 1400, 0),
            new LegacyRoll.Entry(CANNON_TW_HI, 1600, 2),
            new LegacyRoll.Entry(RADAR_HI, 2000, 0),
            new LegacyRoll.Entry(AIR_T_LO, 2400, 3),
            new LegacyRoll.Entry(AIR_F_LO, 2400, 3),
            new LegacyRoll.Entry(AIR_B_LO, 2400, 3),
            new LegacyRoll.Entry(CATAPULT_LO, 2800, 3),
            new LegacyRoll.Entry(TURBINE_HI, 3200, 0),
            new LegacyRoll.Entry(AIR_T_HI, 3800, 3),
            new LegacyRoll.Entry(AIR_F_HI, 3800, 3),
            new LegacyRoll.Entry(AIR_B_HI, 3800, 3),
            new LegacyRoll.Entry(CANNON_TR, 4400, 2),
            new LegacyRoll.Entry(CATAPULT_HI, 5000, 3));

    /** One equip entry: the last two digits of {@code id} are its type. */
    record Equip(int id, int rareType, int rareMean, int enchantType, Supplier<Item> item) {}

    /**
     * Each id modulo 100 equals its rareType, and typeOf relies on this. rareMean sits on a shared
     * scale from 200 to 4500 that both build sizes are mapped onto. enchantType selects pool 0 for
     * weapons, aircraft and ammo, pool 1 for armor, and pool 2 for the remaining support gear. The
     * list order fixes the scan order of typeOf, idOf and items, and the iteration order of
     * attrsMisc.
     */
    static final List<Equip> EQUIPS = List.of(
            new Equip(0, CANNON_SI, 1000, 0, combat(LegacyCombatEquipment.FIVE_INCH_SINGLE_CANNON)),
            new Equip(100, CANNON_SI, 3000, 0, combat(LegacyCombatEquipment.SIX_INCH_SINGLE_CANNON)),
            new Equip(1200, CANNON_SI, 4000, 0, combat(LegacyCombatEquipment.FIVE_INCH_COASTAL_GUN)),
            new Equip(201, CANNON_TW_LO, 1000, 0, combat(LegacyCombatEquipment.FIVE_INCH_TWIN_CANNON)),
            new Equip(301, CANNON_TW_LO, 2000, 0, combat(LegacyCombatEquipment.SIX_INCH_TWIN_RAPID_FIRE_CANNON)),
            new Equip(1301, CANNON_TW_LO, 3000, 0, combat(LegacyCombatEquipment.EIGHT_INCH_LONG_RANGE_TWIN_CANNON)),
            new Equip(401, CANNON_TW_LO, 3200, 0, combat(LegacyCombatEquipment.FIVE_INCH_TWIN_DUAL_PURPOSE_CANNON)),
            new Equip(501, CANNON_TW_LO, 4000, 0, combat(LegacyCombatEquipment.TWELVE_POINT_FIVE_INCH_TWIN_SECONDARY_CANNON)),
            new Equip(602, CANNON_TW_HI, 1000, 0, combat(LegacyCombatEquipment.FOURTEEN_INCH_TWIN_CANNON)),
            new Equip(702, CANNON_TW_HI, 2400, 0, combat(LegacyCombatEquipment.SIXTEEN_INCH_TWIN_CANNON)),
            new Equip(802, CANNON_TW_HI, 4000, 0, combat(LegacyCombatEquipment.TWENTY_INCH_TWIN_CANNON)),
            new Equip(903, CANNON_TR, 1000, 0, combat(LegacyCombatEquipment.EIGHT_INCH_TRIPLE_CANNON)),
            new Equip(1503, CANNON_TR, 2200, 0, combat(LegacyCombatEquipment.TWELVE_INCH_TRIPLE_CANNON)),
            new Equip(1003, CANNON_TR, 3500, 0, combat(LegacyCombatEquipment.SIXTEEN_INCH_TRIPLE_CANNON)),
            new Equip(1103, CANNON_TR, 2500, 0, combat(LegacyCombatEquipment.FIFTEEN_INCH_FORTRESS_GUN)),
            new Equip(1403, CANNON_TR, 4000, 0, combat(LegacyCombatEquipment.FIFTEEN_INCH_QUADRUPLE_CANNON)),
            // anti-air guns
            new Equip(20, GUN_LO, 1000, 0, support(LegacySupportEquipment.THREE_INCH_SINGLE_HIGH_ANGLE_GUN)),
            new Equip(120, GUN_LO, 2000, 0, support(LegacySupportEquipment.FIVE_INCH_SINGLE_HIGH_ANGLE_GUN)),
            new Equip(220, GUN_LO, 3200, 0, support(LegacySupportEquipment.TWELVE_POINT_SEVEN_MM_MACHINE_GUN)),
            new Equip(320, GUN_LO, 4000, 0, support(LegacySupportEquipment.TWENTY_MM_MACHINE_GUN)),
            new Equip(421, GUN_HI, 1000, 0, support(LegacySupportEquipment.FORTY_MM_TWIN_AUTOCANNON)),
            new Equip(521, GUN_HI, 2400, 0, support(LegacySupportEquipment.FORTY_MM_QUAD_AUTOCANNON)),
            new Equip(621, GUN_HI, 4000, 0, support(LegacySupportEquipment.FOUR_INCH_TWIN_DUAL_PURPOSE_GUN_CIC)),
            // torpedoes
            new Equip(4, TORPEDO_LO, 1000, 0, combat(LegacyCombatEquipment.TWENTY_ONE_INCH_TORPEDO_MK_I)),
            new Equip(104, TORPEDO_LO, 2400, 0, combat(LegacyCombatEquipment.TWENTY_ONE_INCH_TORPEDO_MK_II)),
            new Equip(204, TORPEDO_LO, 4000, 0, combat(LegacyCombatEquipment.TWENTY_TWO_INCH_TORPEDO_MK_II)),
            new Equip(305, TORPEDO_HI, 1000, 0, combat(LegacyCombatEquipment.ABYSSAL_CUTTLEFISH_TORPEDO)),
            new Equip(405, TORPEDO_HI, 2500, 0, combat(LegacyCombatEquipment.ABYSSAL_HIGH_SPEED_TORPEDO)),
            new Equip(505, TORPEDO_HI, 3600, 0, combat(LegacyCombatEquipment.ABYSSAL_HIGH_SPEED_TORPEDO_MOD_2)),
            new Equip(605, TORPEDO_HI, 4000, 0, combat(LegacyCombatEquipment.ABYSSAL_AMBUSH_TORPEDO)),
            // aircraft bodies
            new Equip(6, AIR_T_LO, 1000, 0, combat(LegacyCombatEquipment.ABYSSAL_TORPEDO_BOMBER_MK_I)),
            new Equip(106, AIR_T_LO, 2400, 0, combat(LegacyCombatEquipment.ABYSSAL_TORPEDO_BOMBER_MK_II)),
            new Equip(206, AIR_T_LO, 4000, 0, combat(LegacyCombatEquipment.ABYSSAL_TORPEDO_BOMBER_MK_III)),
            new Equip(307, AIR_T_HI, 1000, 0, combat(LegacyCombatEquipment.ABYSSAL_AVENGER_TORPEDO_BOMBER)),
            new Equip(1507, AIR_T_HI, 4000, 0, combat(LegacyCombatEquipment.ABYSSAL_AVENGER_TORPEDO_BOMBER_KAI)),
            new Equip(408, AIR_F_LO, 1000, 0, combat(LegacyCombatEquipment.ABYSSAL_FIGHTER_MK_I)),
            new Equip(508, AIR_F_LO, 2400, 0, combat(LegacyCombatEquipment.ABYSSAL_FIGHTER_MK_II)),
            new Equip(608, AIR_F_LO, 4000, 0, combat(LegacyCombatEquipment.ABYSSAL_FIGHTER_MK_III)),
            new Equip(709, AIR_F_HI, 1000, 0, combat(LegacyCombatEquipment.ABYSSAL_FLYING_FISH_FIGHTER)),
            new Equip(809, AIR_F_HI, 2400, 0, combat(LegacyCombatEquipment.ABYSSAL_HELLCAT_FIGHTER)),
            new Equip(1809, AIR_F_HI, 2900, 0, combat(LegacyCombatEquipment.ABYSSAL_HELLCAT_FIGHTER_BOMBING)),
            new Equip(1609, AIR_F_HI, 3400, 0, combat(LegacyCombatEquipment.ABYSSAL_HELLCAT_FIGHTER_KAI)),
            new Equip(2109, AIR_F_HI, 4000, 0, combat(LegacyCombatEquipment.ABYSSAL_BEARCAT_FIGHTER)),
            new Equip(910, AIR_B_LO, 1000, 0, combat(LegacyCombatEquipment.ABYSSAL_DIVE_BOMBER_MK_I)),
            new Equip(1010, AIR_B_LO, 4000, 0, combat(LegacyCombatEquipment.ABYSSAL_DIVE_BOMBER_MK_II)),
            new Equip(1111, AIR_B_HI, 1000, 0, combat(LegacyCombatEquipment.ABYSSAL_FLYING_FISH_DIVE_BOMBER)),
            new Equip(1211, AIR_B_HI, 2400, 0, combat(LegacyCombatEquipment.ABYSSAL_HELL_DIVER)),
            new Equip(1711, AIR_B_HI, 3200, 0, combat(LegacyCombatEquipment.ABYSSAL_HELL_DIVER_KAI)),
            new Equip(1911, AIR_B_HI, 3500, 0, combat(LegacyCombatEquipment.ABYSSAL_LIBERATION_LAND_BASED_DIVE_BOMBER)),
            new Equip(2011, AIR_B_HI, 4000, 0, combat(LegacyCombatEquipment.ABYSSAL_LIBERATION_LAND_BASED_DIVE_BOMBER_ACE)),
            new Equip(1312, AIR_R_LO, 200, 0, support(LegacySupportEquipment.ABYSSAL_RECON_PLANE)),
            new Equip(1413, AIR_R_HI, 200, 0, support(LegacySupportEquipment.ABYSSAL_FLYING_FISH_RECON_PLANE)),
            // radars
            new Equip(14, RADAR_LO, 1000, 2, support(LegacySupportEquipment.AIR_RADAR_MK_I)),
            new Equip(114, RADAR_LO, 1800, 2, support(LegacySupportEquipment.AIR_RADAR_MK_II)),
            new Equip(515, RADAR_HI, 1000, 2, support(LegacySupportEquipment.ABYSSAL_AIR_RADAR)),
            new Equip(214, RADAR_LO, 2600, 2, support(LegacySupportEquipment.SURFACE_RADAR_MK_I)),
            new Equip(314, RADAR_LO, 3400, 2, support(LegacySupportEquipment.SURFACE_RADAR_MK_II)),
            new Equip(615, RADAR_HI, 2000, 2, support(LegacySupportEquipment.ABYSSAL_SURFACE_RADAR)),
            new Equip(414, RADAR_LO, 4000, 2, support(LegacySupportEquipment.ABYSSAL_SONAR)),
            new Equip(715, RADAR_HI, 3200, 2, support(LegacySupportEquipment.ABYSSAL_SONAR_MK_II)),
            new Equip(815, RADAR_HI, 4000, 2, support(LegacySupportEquipment.ABYSSAL_FCS_CIC)),
            // turbines
            new Equip(16, TURBINE_LO, 1000, 2, support(LegacySupportEquipment.TURBINE)),
            new Equip(116, TURBINE_LO, 4000, 2, support(LegacySupportEquipment.IMPROVED_TURBINE)),
            new Equip(217, TURBINE_HI, 2000, 2, support(LegacySupportEquipment.ENHANCED_TURBINE)),
            new Equip(317, TURBINE_HI, 3000, 2, support(LegacySupportEquipment.GEARED_TURBINE)),
            new Equip(417, TURBINE_HI, 4400, 2, support(LegacySupportEquipment.NEW_GEARED_TURBINE)),
            // armor
            new Equip(18, ARMOR_LO, 1000, 1, support(LegacySupportEquipment.ARMOR_PLATE)),
            new Equip(218, ARMOR_LO, 2000, 1, support(LegacySupportEquipment.ANTI_TORPEDO_BULGE_SMALL)),
            new Equip(318, ARMOR_LO, 3000, 1, support(LegacySupportEquipment.ANTI_TORPEDO_BULGE_MEDIUM)),
            new Equip(518, ARMOR_LO, 4000, 1, support(LegacySupportEquipment.ANTI_TORPEDO_BULGE_ABYSSAL)),
            new Equip(419, ARMOR_HI, 1000, 1, support(LegacySupportEquipment.ANTI_TORPEDO_BULGE_LARGE)),
            new Equip(119, ARMOR_HI, 2000, 1, support(LegacySupportEquipment.ENHANCED_ARMOR_PLATE)),
            new Equip(619, ARMOR_HI, 4000, 1, support(LegacySupportEquipment.ABYSSAL_ARMOR_PLATE)),
            // catapults
            new Equip(22, CATAPULT_LO, 1000, 2, support(LegacySupportEquipment.CATAPULT_FLYWHEEL)),
            new Equip(122, CATAPULT_LO, 2000, 2, support(LegacySupportEquipment.CATAPULT_HYDRAULIC)),
            new Equip(223, CATAPULT_HI, 3200, 2, support(LegacySupportEquipment.CATAPULT_COMPRESSED_AIR)),
            new Equip(323, CATAPULT_HI, 4400, 2, support(LegacySupportEquipment.CATAPULT_ELECTROMAGNETIC)),
            // drums, compass, flare, searchlight
            new Equip(24, DRUM_LO, 2000, 2, support(LegacySupportEquipment.TRANSPORT_DRUM)),
            new Equip(124, DRUM_LO, 2500, 2, support(LegacySupportEquipment.FUEL_DRUM)),
            new Equip(224, DRUM_LO, 2500, 2, support(LegacySupportEquipment.EMPTY_DRUM)),
            new Equip(25, COMPASS_LO, 2000, 2, support(LegacySupportEquipment.COMPASS_EQUIPMENT)),
            new Equip(26, FLARE_LO, 2000, 2, support(LegacySupportEquipment.FLARE)),
            new Equip(27, SEARCHLIGHT_LO, 2000, 2, support(LegacySupportEquipment.SEARCHLIGHT)),
            // ammunition
            new Equip(28, AMMO_LO, 2000, 0, support(LegacySupportEquipment.TYPE_91_ARMOR_PIERCING_SHELL)),
            new Equip(228, AMMO_LO, 2000, 0, support(LegacySupportEquipment.ANTI_AIR_AMMUNITION)),
            new Equip(129, AMMO_HI, 1000, 0, support(LegacySupportEquipment.TYPE_1_ARMOR_PIERCING_SHELL)),
            new Equip(329, AMMO_HI, 2000, 0, support(LegacySupportEquipment.TYPE_3_INCENDIARY_SHELL)),
            new Equip(429, AMMO_HI, 4500, 0, support(LegacySupportEquipment.DEPLETED_URANIUM_SHELL)),
            new Equip(529, AMMO_HI, 3000, 0, support(LegacySupportEquipment.GRUDGE_SHELL_AMMUNITION)),
            new Equip(629, AMMO_HI, 3000, 0, support(LegacySupportEquipment.ANTI_GROUND_AMMUNITION)),
            new Equip(729, AMMO_HI, 3500, 0, support(LegacySupportEquipment.EMPTY_AMMUNITION)),
            new Equip(829, AMMO_HI, 4000, 0, support(LegacySupportEquipment.CLUSTER_AMMUNITION)));

    /**
     * The returned supplier looks up the map and the registered item only when it is invoked. This
     * lets EQUIPS be built without touching item registration.
     */
    private static Supplier<Item> combat(LegacyCombatEquipment equipment) {
        return () -> ModItems.COMBAT_EQUIPMENT.get(equipment).get();
    }
    
    /**
     * Deferred lookup, the same as combat, but against the support equipment map.
     */
    private static Supplier<Item> support(LegacySupportEquipment equipment) {
        return () -> ModItems.SUPPORT_EQUIPMENT.get(equipment).get();
    }

    /**
     * Insertion order follows EQUIPS. If an id were repeated, only the later entry would remain.
     */
    private static final Map<Integer, Equip> BY_ID = new LinkedHashMap<>();
    static {
        for (Equip equip : EQUIPS) BY_ID.put(equip.id(), equip);
    }

    // enchantment pools, indexed by Equip.enchantType
    private static final List<List<ResourceKey<Enchantment>>> ENCHANTS = List.of(
            List.of(Enchantments.RESPIRATION, Enchantments.THORNS, Enchantments.FROST_WALKER,
                    Enchantments.SHARPNESS, Enchantments.SMITE, Enchantments.BANE_OF_ARTHROPODS,
                    Enchantments.KNOCKBACK, Enchantments.FIRE_ASPECT, Enchantments.LOOTING,
                    Enchantments.EFFICIENCY, Enchantments.FORTUNE, Enchantments.POWER,
                    Enchantments.PUNCH, Enchantments.FLAME, Enchantments.INFINITY,
                    Enchantments.LUCK_OF_THE_SEA),
            List.of(Enchantments.PROTECTION, Enchantments.FIRE_PROTECTION, Enchantments.BLAST_PROTECTION,
                    Enchantments.PROJECTILE_PROTECTION, Enchantments.SILK_TOUCH, Enchantments.UNBREAKING,
                    Enchantments.MENDING),
            List.of(Enchantments.FEATHER_FALLING, Enchantments.AQUA_AFFINITY, Enchantments.DEPTH_STRIDER,
                    Enchantments.SILK_TOUCH, Enchantments.LURE, Enchantments.MENDING));

    /** Picks an equipment type id for the given material amounts. */
    public static int rollType(int[] materials, boolean small, RandomSource random) {
        // The small flag selects the table and is also passed on to LegacyRoll.
        return LegacyRoll.rollType(small ? SMALL_TYPES : LARGE_TYPES, materials, small, random);
    }

    /** Rolls an equipment item of the given type from a total material count. */
    public static ItemStack rollOfType(int type, int totalMaterials, boolean small, RandomSource random,
                                       HolderLookup.Provider registries) {
        // A negative type code gives an empty stack before any weighting is done.
        if (type < 0) return ItemStack.EMPTY;
        // Keys are equip ids and values are their weights. Only equips of the requested type are
        // added.
        Map<Integer, Float> weighted = new HashMap<>();
        // This scales a small build's total up to the rareMean scale; for example, 128 × 15.625 =
        // 2000 and 256 × 15.625 = 4000. Large totals are used unchanged.
        int rarefy = small ? (int) (totalMaterials * 15.625F) : totalMaterials;
        for (Equip equip : EQUIPS) {
            if (equip.rareType() == type) {
                // The weight depends only on the distance to rareMean. For a large total of 2400
                // and type AIR_T_LO, the distances for ids 6, 106 and 206 are 1400, 0 and 1600.
                weighted.put(equip.id(), LegacyRoll.weight(Math.abs(rarefy - equip.rareMean())));
            }
        }
        // If LegacyRoll.pick returns null or an id that is not in the table, BY_ID.get returns
        // null.
        Equip picked = BY_ID.get(LegacyRoll.pick(weighted, random));
        // With no pick, an empty stack is returned and enchant is skipped.
        if (picked == null) return ItemStack.EMPTY;
        // The thresholds are strict. A small total of 210 gives level 2 and one of exactly 200
        // gives level 1. A large total of 3200 gives level 2 and one of 2000 gives level 0.
        int enchantLv = small
                ? (totalMaterials > 220 ? 3 : totalMaterials > 200 ? 2 : totalMaterials > 180 ? 1 : 0)
                : (totalMaterials > 3500 ? 3 : totalMaterials > 3000 ? 2 : totalMaterials > 2000 ? 1 : 0);
        // The item supplier is resolved at this point, so the registry must already hold the item.
        ItemStack result = new ItemStack(picked.item().get());
        enchant(result, picked.enchantType(), enchantLv, random, registries);
        return result;
    }

    /** Rolls an equipment item from the given material amounts. */
    public static ItemStack roll(int[] materials, boolean small, RandomSource random,
                                 HolderLookup.Provider registries) {
        // materials must have at least four elements; any entries past index 3 are ignored.
        int total = materials[0] + materials[1] + materials[2] + materials[3];
        // A single random source is used for the type roll, the equip pick and the enchantments,
        // so the calls consume it in that order.
        return rollOfType(rollType(materials, small, random), total, small, random, registries);
    }

    static void enchant(ItemStack stack, int enchantType, int enchantLv, RandomSource random,
                        HolderLookup.Provider registries) {
        // An empty stack or a level of zero or below leaves the stack untouched.
        if (stack.isEmpty() || enchantLv <= 0) return;
        // Here n is uniform over 0 to 9. Level 1 gives one enchantment 40% of the time. Level 2
        // gives two 30% of the time and one 30% of the time. Level 3 or higher gives three 20% of
        // the time, two 30% of the time, one 30% of the time, and none 20% of the time.
        int n = random.nextInt(10);
        int count = switch (enchantLv) {
            case 1 -> n > 5 ? 1 : 0;
            case 2 -> n > 6 ? 2 : n > 3 ? 1 : 0;
            default -> n > 7 ? 3 : n > 4 ? 2 : n > 1 ? 1 : 0;
        };
        // When the count is zero, nothing is written, so enchantments already on the stack
        // survive.
        if (count <= 0) return;
        // enchantType indexes ENCHANTS directly; values outside 0 to 2 make List.get throw.
        List<ResourceKey<Enchantment>> pool = ENCHANTS.get(enchantType);
        // Both this registry lookup and getOrThrow below throw if a key is missing from the given
        // registries.
        HolderLookup.RegistryLookup<Enchantment> lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
        // The builder starts empty, and setEnchantments later replaces the stack's whole
        // enchantment set with it.
        ItemEnchantments.Mutable builder = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (int i = 0; i < count; i++) {
            // Draws are uniform and with replacement, so the same enchantment can be drawn more
            // than once.
            Holder<Enchantment> ench = lookup.getOrThrow(pool.get(random.nextInt(pool.size())));
            int current = builder.getLevel(ench);
            // The first draw sets level 1. Each repeat raises the level by one up to the
            // enchantment's maximum, so three Sharpness draws give level 3, while three Infinity
            // draws stay at 1.
            builder.set(ench, current == 0 ? 1 : Math.min(current + 1, ench.value().getMaxLevel()));
        }
        EnchantmentHelper.setEnchantments(stack, builder.toImmutable());
    }

    /** Returns the equipment type id (id % 100) for an equipment item, or null if it is not one. */
    public static Integer typeOf(Item item) {
        // A linear scan resolves every supplier until one matches. The first matching entry wins.
        for (Equip equip : EQUIPS) {
            if (equip.item().get() == item) return equip.id() % 100;
        }
        // Reached when no table entry produces this item.
        return null;
    }
    
    /** All equipment items the drop can produce. */
    public static java.util.List<Item> items() {
        // One item per EQUIPS entry, in table order. Each supplier is resolved during the call.
        return EQUIPS.stream().map(e -> e.item().get()).toList();
    }
    
    /** The equip id of an equipment item; -1 for an item with none. */
    public static int idOf(Item item) {
        // The same first-match scan as typeOf, but it returns the full id instead of id % 100.
        for (Equip e : EQUIPS) if (e.item().get() == item) return e.id();
        return -1;
    }

    /** A stack of the equip id; empty for an unknown id. */
    public static ItemStack stackOf(int id) {
        // An unknown id gives a null lookup, which becomes an empty stack below.
        Equip e = BY_ID.get(id);
        return e == null ? ItemStack.EMPTY : new ItemStack(e.item().get());
    }

    /** Rows {type, mean total, main material} of the small or large type table. */
    public static List<int[]> typeRows(boolean small) {
        // Each row is a new array, so callers can change it without affecting the tables.
        return (small ? SMALL_TYPES : LARGE_TYPES).stream().map(e -> new int[] {e.id(), e.mean(), e.material()}).toList();
    }

    /** Equip id -> {enchant pool, type, rarity}. */
    public static Map<Integer, int[]> attrsMisc() {
        Map<Integer, int[]> m = new LinkedHashMap<>();
        // A fresh map in EQUIPS order on each call. Note the row order is {enchantType, rareType,
        // rareMean}.
        for (Equip e : EQUIPS) m.put(e.id(), new int[] {e.enchantType(), e.rareType(), e.rareMean()});
        return m;
    }

    /** Equip type ids for the requested roll size. */
    public static java.util.List<Integer> types(boolean small) {
        // Only the type codes, in the same order as the rows from typeRows for the same flag.
        return (small ? SMALL_TYPES : LARGE_TYPES).stream().map(LegacyRoll.Entry::id).toList();
    }
}
