/*
 * Builds a fixed table of small-shipyard recipes, each holding an id, a ConstructionMaterials of
 * four amounts, an integer and an item. Named constants cover the ships and the five-inch single
 * cannon. The static block adds one generated recipe for each combat and support equipment enum
 * entry, priced by how many entries of the same role come before it. Everything goes into one
 * unmodifiable list whose insertion order is what all() returns, and an id-keyed map built from
 * that list answers byId(). The constants are declared above the static block, so they are already
 * set when the block reads them.
 */
package com.brirera.shincolle.construction;

import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Built-in small-shipyard recipe table. */
public final class SmallConstructionRecipes {

   /**
    * Shared by INAZUMA, HIBIKI and IKAZUCHI, the cheapest ship recipes, all at 16 of each
    * material.
    */
   private static final ConstructionMaterials MINIMUM_MATERIALS = new ConstructionMaterials(16, 16, 16, 16);
   public static final SmallConstructionRecipe INAZUMA = new SmallConstructionRecipe(
      "inazuma",
      MINIMUM_MATERIALS,
      1200,
      ModItems.INAZUMA_SPAWN_EGG
   );
   public static final SmallConstructionRecipe HIBIKI = new SmallConstructionRecipe(
      "hibiki",
      MINIMUM_MATERIALS,
      1200,
      ModItems.HIBIKI_SPAWN_EGG
   );
   /**
    * This constant is never added to the list on its own; the combat-equipment loop puts it where
    * the enum entry FIVE_INCH_SINGLE_CANNON stands, in place of the recipe equipmentRecipe would
    * generate for it.
    */
   public static final SmallConstructionRecipe FIVE_INCH_SINGLE_CANNON = new SmallConstructionRecipe(
      "five_inch_single_cannon",
      new ConstructionMaterials(32, 32, 32, 32),
      4000,
      ModItems.FIVE_INCH_SINGLE_CANNON
   );
   public static final SmallConstructionRecipe CARRIER_KAGA = new SmallConstructionRecipe(
      "carrier_kaga",
      new ConstructionMaterials(48, 40, 48, 64),
      12000,
      ModItems.CARRIER_KAGA_SPAWN_EGG
   );
   public static final SmallConstructionRecipe CARRIER_AKAGI = new SmallConstructionRecipe(
      "carrier_akagi",
      new ConstructionMaterials(48, 40, 48, 64),
      12000,
      ModItems.CARRIER_AKAGI_SPAWN_EGG
   );
   public static final SmallConstructionRecipe CA_HIME = new SmallConstructionRecipe(
      "ca_hime",
      new ConstructionMaterials(64, 60, 60, 52),
      20000,
      ModItems.CA_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe ATAGO = new SmallConstructionRecipe(
      "atago",
      new ConstructionMaterials(40, 48, 40, 32),
      7200,
      ModItems.ATAGO_SPAWN_EGG
   );
   public static final SmallConstructionRecipe TAKAO = new SmallConstructionRecipe(
      "takao",
      new ConstructionMaterials(40, 48, 40, 32),
      7200,
      ModItems.TAKAO_SPAWN_EGG
   );
   public static final SmallConstructionRecipe KONGOU = new SmallConstructionRecipe(
      "kongou",
      new ConstructionMaterials(60, 64, 56, 44),
      15000,
      ModItems.KONGOU_SPAWN_EGG
   );
   public static final SmallConstructionRecipe HIEI = new SmallConstructionRecipe(
      "hiei",
      new ConstructionMaterials(60, 64, 56, 44),
      15000,
      ModItems.HIEI_SPAWN_EGG
   );
   public static final SmallConstructionRecipe HARUNA = new SmallConstructionRecipe(
      "haruna",
      new ConstructionMaterials(60, 64, 56, 44),
      15000,
      ModItems.HARUNA_SPAWN_EGG
   );
   public static final SmallConstructionRecipe KIRISHIMA = new SmallConstructionRecipe(
      "kirishima",
      new ConstructionMaterials(60, 64, 56, 44),
      15000,
      ModItems.KIRISHIMA_SPAWN_EGG
   );
   public static final SmallConstructionRecipe IKAZUCHI = new SmallConstructionRecipe(
      "ikazuchi",
      MINIMUM_MATERIALS,
      1200,
      ModItems.IKAZUCHI_SPAWN_EGG
   );
   public static final SmallConstructionRecipe TENRYUU = new SmallConstructionRecipe(
      "tenryuu",
      new ConstructionMaterials(28, 32, 28, 24),
      3600,
      ModItems.TENRYUU_SPAWN_EGG
   );
   public static final SmallConstructionRecipe TATSUTA = new SmallConstructionRecipe(
      "tatsuta",
      new ConstructionMaterials(28, 32, 28, 24),
      3600,
      ModItems.TATSUTA_SPAWN_EGG
   );
   public static final SmallConstructionRecipe CARRIER_WO = new SmallConstructionRecipe(
      "carrier_wo",
      new ConstructionMaterials(56, 48, 56, 64),
      14000,
      ModItems.CARRIER_WO_SPAWN_EGG
   );
   public static final SmallConstructionRecipe BATTLESHIP_RU = new SmallConstructionRecipe(
      "battleship_ru",
      new ConstructionMaterials(64, 64, 64, 48),
      16000,
      ModItems.BATTLESHIP_RU_SPAWN_EGG
   );
   public static final SmallConstructionRecipe BATTLESHIP_TA = new SmallConstructionRecipe(
      "battleship_ta",
      new ConstructionMaterials(60, 64, 64, 44),
      15000,
      ModItems.BATTLESHIP_TA_SPAWN_EGG
   );
   public static final SmallConstructionRecipe BATTLESHIP_RE = new SmallConstructionRecipe(
      "battleship_re",
      new ConstructionMaterials(64, 64, 64, 64),
      18000,
      ModItems.BATTLESHIP_RE_SPAWN_EGG
   );

   public static final SmallConstructionRecipe TRANSPORT_WA = new SmallConstructionRecipe(
      "transport_wa",
      new ConstructionMaterials(40, 28, 24, 32),
      6000,
      ModItems.TRANSPORT_WA_SPAWN_EGG
   );
   public static final SmallConstructionRecipe SUBMARINE_KA = new SmallConstructionRecipe(
      "submarine_ka",
      new ConstructionMaterials(32, 48, 40, 32),
      8000,
      ModItems.SUBMARINE_KA_SPAWN_EGG
   );
   public static final SmallConstructionRecipe SUBMARINE_YO = new SmallConstructionRecipe(
      "submarine_yo",
      new ConstructionMaterials(32, 52, 44, 32),
      8800,
      ModItems.SUBMARINE_YO_SPAWN_EGG
   );
   public static final SmallConstructionRecipe SUBMARINE_SO = new SmallConstructionRecipe(
      "submarine_so",
      new ConstructionMaterials(36, 56, 48, 36),
      9600,
      ModItems.SUBMARINE_SO_SPAWN_EGG
   );
   public static final SmallConstructionRecipe CARRIER_HIME = new SmallConstructionRecipe(
      "carrier_hime",
      new ConstructionMaterials(64, 56, 64, 64),
      20000,
      ModItems.CARRIER_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe AIRFIELD_HIME = new SmallConstructionRecipe(
      "airfield_hime",
      new ConstructionMaterials(64, 64, 64, 64),
      24000,
      ModItems.AIRFIELD_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe BATTLESHIP_HIME = new SmallConstructionRecipe(
      "battleship_hime",
      new ConstructionMaterials(64, 64, 64, 56),
      22000,
      ModItems.BATTLESHIP_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe DESTROYER_HIME = new SmallConstructionRecipe(
      "destroyer_hime",
      new ConstructionMaterials(48, 52, 56, 44),
      14000,
      ModItems.DESTROYER_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe HARBOUR_HIME = new SmallConstructionRecipe(
      "harbour_hime",
      new ConstructionMaterials(64, 64, 64, 64),
      26000,
      ModItems.HARBOUR_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe ISOLATED_HIME = new SmallConstructionRecipe(
      "isolated_hime",
      new ConstructionMaterials(64, 64, 60, 64),
      25000,
      ModItems.ISOLATED_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe MIDWAY_HIME = new SmallConstructionRecipe(
      "midway_hime",
      new ConstructionMaterials(64, 64, 64, 64),
      30000,
      ModItems.MIDWAY_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe NORTHERN_HIME = new SmallConstructionRecipe(
      "northern_hime",
      new ConstructionMaterials(56, 60, 60, 56),
      18000,
      ModItems.NORTHERN_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe CARRIER_WD = new SmallConstructionRecipe(
      "carrier_wd",
      new ConstructionMaterials(64, 64, 64, 64),
      28000,
      ModItems.CARRIER_WD_SPAWN_EGG
   );
   public static final SmallConstructionRecipe SHIMAKAZE = new SmallConstructionRecipe(
      "shimakaze",
      new ConstructionMaterials(32, 40, 32, 28),
      4800,
      ModItems.SHIMAKAZE_SPAWN_EGG
   );
   public static final SmallConstructionRecipe NAGATO = new SmallConstructionRecipe(
      "nagato",
      new ConstructionMaterials(64, 64, 56, 48),
      16000,
      ModItems.NAGATO_SPAWN_EGG
   );
   public static final SmallConstructionRecipe SUBMARINE_U511 = new SmallConstructionRecipe(
      "submarine_u511",
      new ConstructionMaterials(32, 48, 40, 32),
      8000,
      ModItems.SUBMARINE_U511_SPAWN_EGG
   );
   public static final SmallConstructionRecipe SUBMARINE_RO500 = new SmallConstructionRecipe(
      "submarine_ro500",
      new ConstructionMaterials(36, 52, 44, 36),
      9000,
      ModItems.SUBMARINE_RO500_SPAWN_EGG
   );
   public static final SmallConstructionRecipe SUBMARINE_HIME = new SmallConstructionRecipe(
      "submarine_hime",
      new ConstructionMaterials(56, 64, 56, 52),
      18000,
      ModItems.SUBMARINE_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe SUBMARINE_NEW_HIME = new SmallConstructionRecipe(
      "submarine_new_hime",
      new ConstructionMaterials(56, 64, 56, 52),
      18000,
      ModItems.SUBMARINE_NEW_HIME_SPAWN_EGG
   );
   public static final SmallConstructionRecipe YAMATO = new SmallConstructionRecipe(
      "yamato",
      new ConstructionMaterials(64, 64, 64, 56),
      24000,
      ModItems.YAMATO_SPAWN_EGG
   );
   /**
    * Holds every recipe in the order the static block adds it: the first eleven ships, then all
    * combat equipment, then all support equipment, then the remaining ships.
    */
   private static final List<SmallConstructionRecipe> ALL;
   /**
    * Built from ALL, so it has one key per distinct id.
    */
   private static final Map<String, SmallConstructionRecipe> BY_ID;

   static {
      // Mutable only during initialization; once complete it is wrapped and never changed again.
      List<SmallConstructionRecipe> recipes = new ArrayList<>();
      recipes.add(INAZUMA);
      recipes.add(HIBIKI);
      recipes.add(CARRIER_KAGA);
      recipes.add(CARRIER_AKAGI);
      recipes.add(CA_HIME);
      recipes.add(ATAGO);
      recipes.add(TAKAO);
      recipes.add(KONGOU);
      recipes.add(HIEI);
      recipes.add(HARUNA);
      recipes.add(KIRISHIMA);
      // the five-inch single cannon keeps its hand-tuned recipe; other combat gear is graded by role
      for (LegacyCombatEquipment equipment : LegacyCombatEquipment.values()) {
         // Enums are compared by identity, so exactly one entry matches; every other combat entry,
         // including later ones of the same role, is generated.
         recipes.add(equipment == LegacyCombatEquipment.FIVE_INCH_SINGLE_CANNON ? FIVE_INCH_SINGLE_CANNON
            : equipmentRecipe(equipment));
      }
      for (LegacySupportEquipment equipment : LegacySupportEquipment.values()) {
         // Support equipment has no hand-made recipes; every entry is generated in enum
         // declaration order.
         recipes.add(supportRecipe(equipment));
      }
      // Ships added here come after all equipment, so the position of the equipment block in all()
      // depends on how many enum entries exist.
      recipes.add(IKAZUCHI);
      recipes.add(TENRYUU);
      recipes.add(TATSUTA);
      recipes.add(CARRIER_WO);
      recipes.add(BATTLESHIP_RU);
      recipes.add(BATTLESHIP_TA);
      recipes.add(BATTLESHIP_RE);
      recipes.add(TRANSPORT_WA);
      recipes.add(SUBMARINE_KA);
      recipes.add(SUBMARINE_YO);
      recipes.add(SUBMARINE_SO);
      recipes.add(CARRIER_HIME);
      recipes.add(AIRFIELD_HIME);
      recipes.add(BATTLESHIP_HIME);
      recipes.add(DESTROYER_HIME);
      recipes.add(HARBOUR_HIME);
      recipes.add(ISOLATED_HIME);
      recipes.add(MIDWAY_HIME);
      recipes.add(NORTHERN_HIME);
      recipes.add(CARRIER_WD);
      recipes.add(SHIMAKAZE);
      recipes.add(NAGATO);
      recipes.add(SUBMARINE_U511);
      recipes.add(SUBMARINE_RO500);
      recipes.add(SUBMARINE_HIME);
      recipes.add(SUBMARINE_NEW_HIME);
      recipes.add(YAMATO);
      // Callers get this wrapper only, so add or remove through all() throws
      // UnsupportedOperationException.
      ALL = Collections.unmodifiableList(recipes);
      Map<String, SmallConstructionRecipe> byId = new LinkedHashMap<>();
      // If two recipes share an id, the later one wins the map value but the key keeps its first
      // insertion position, while ALL still holds both recipes.
      ALL.forEach(recipe -> byId.put(recipe.id(), recipe));
      BY_ID = Collections.unmodifiableMap(byId);
   }

   /**
    * Only static members are used, so instances are blocked.
    */
   private SmallConstructionRecipes() {
   }

   /**
    * An unknown id gives an empty Optional; a null id does too, since LinkedHashMap accepts a null
    * key on get and finds nothing.
    */
   public static Optional<SmallConstructionRecipe> byId(String id) {
      return Optional.ofNullable(BY_ID.get(id));
   }

   /**
    * Returns the same unmodifiable list on every call, so no copying happens and the order is
    * stable.
    */
   public static List<SmallConstructionRecipe> all() {
      return ALL;
   }

   /**
    * Prices a support item by its rank within its role: grade = rank / 2, capped at 4, base = 16 +
    * 6 × grade. The last two materials are base + 8, and the integer is 3200 + 900 × grade.
    */
   private static SmallConstructionRecipe supportRecipe(LegacySupportEquipment equipment) {
      // position among earlier entries of the same role decides the grade
      int roleIndex = 0;
      // Counts entries of the same role declared before this one; the break stops at the entry
      // itself, so the first entry of each role gets 0.
      for (LegacySupportEquipment candidate : LegacySupportEquipment.values()) {
         if (candidate == equipment) {
            break;
         }
         if (candidate.role() == equipment.role()) {
            roleIndex++;
         }
      }
      // Integer division pairs ranks: ranks 0 and 1 give grade 0, rank 5 gives 2, and rank 8 or
      // higher stays at 4.
      int grade = Math.min(4, roleIndex / 2);
      // Base therefore runs from 16 to 40, so base + 8 is at most 48 and the 64 cap below never
      // takes effect. For example, grade 2 gives base 28, materials (28, 28, 36, 36) and 3200 +
      // 1800 = 5000.
      int base = 16 + grade * 6;
      return new SmallConstructionRecipe(
         equipment.id(),
         new ConstructionMaterials(base, base, Math.min(64, base + 8), Math.min(64, base + 8)),
         3200 + grade * 900,
         ModItems.SUPPORT_EQUIPMENT.get(equipment)
      );
   }

   /**
    * Prices a combat item by its rank within its role, with a different rank-to-grade step per
    * role. The first two materials share base 20 + 8 × grade, and the integer is 4000 + 1200 ×
    * grade.
    */
   private static SmallConstructionRecipe equipmentRecipe(LegacyCombatEquipment equipment) {
      // position among earlier entries of the same role decides the grade
      int roleIndex = 0;
      // Same rank count as in supportRecipe: earlier entries of the same role only, stopping at
      // this entry.
      for (LegacyCombatEquipment candidate : LegacyCombatEquipment.values()) {
         if (candidate == equipment) {
            break;
         }
         if (candidate.role() == equipment.role()) {
            roleIndex++;
         }
      }
      // This switch expression has no default, so it compiles only while Role has exactly these
      // three constants; adding a role requires a new case here.
      int grade = switch (equipment.role()) {
         // Cannons step up one grade every three ranks: rank 7 gives grade 2.
         case CANNON -> Math.min(4, roleIndex / 3);
         // Multiplying before dividing makes torpedoes climb fastest: ranks 0 to 6 give grades 0,
         // 0, 1, 2, 2, 3, 4, and later ranks stay at 4.
         case TORPEDO -> Math.min(4, roleIndex * 5 / 7);
         // Aircraft step up one grade every four ranks: ranks 0 to 3 give grade 0.
         case AIRCRAFT -> Math.min(4, roleIndex / 4);
      };
      // Base runs from 20 at grade 0 to 52 at grade 4.
      int base = 20 + grade * 8;
      // Non-aircraft get base + 12, which reaches exactly 64 at grade 4; aircraft get base + 4, at
      // most 56.
      int ammo = Math.min(64, base + (equipment.role() == LegacyCombatEquipment.Role.AIRCRAFT ? 4 : 12));
      // The bonuses are swapped here, so aircraft reach exactly 64 at grade 4. For example, a
      // torpedo at rank 3 gets grade 2, base 36, ammo 48, polymetal 40 and 4000 + 2400 = 6400.
      int polymetal = Math.min(64, base + (equipment.role() == LegacyCombatEquipment.Role.AIRCRAFT ? 12 : 4));
      return new SmallConstructionRecipe(
         equipment.id(),
         new ConstructionMaterials(base, base, ammo, polymetal),
         4000 + grade * 1200,
         ModItems.COMBAT_EQUIPMENT.get(equipment)
      );
   }
}
