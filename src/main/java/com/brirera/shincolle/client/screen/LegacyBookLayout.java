/*
 * Holds a fixed table of the text blocks, pictures and item icons drawn on each legacy book page.
 * A static initializer fills PAGES once through the private page(key, parts) helper and the small
 * factories. The package-private page(section, index) lookup then folds its two arguments into one
 * key and returns the stored list, or DEFAULT when there is no entry. Every drawn part carries a
 * side plus x and y offsets. Each stored list is immutable, and nothing here changes the map after
 * class loading.
 */
package com.brirera.shincolle.client.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fixed layout of text, pictures and item icons for each legacy book page. */
final class LegacyBookLayout {
    /**
     * Closed set of part kinds, so a pattern switch over Part can cover Text, Picture, Icon and
     * Cycle without a default branch.
     */
    sealed interface Part permits Text, Picture, Icon, Cycle {}
    /**
     * Every registered page, and DEFAULT, holds exactly one Text with side 0 and one with side 1,
     * both at offset 0,0.
     */
    record Text(int side, int x, int y) implements Part {}
    /**
     * Carries a position x, y on a side, plus u, v, width and height values. Offsets may be
     * negative, as with page 2003's x -7, y -18. Most pages reuse the value set 100,72,100,62 at
     * offset 0,-6.
     */
    record Picture(int side, int x, int y, int u, int v, int width, int height) implements Part {}
    /**
     * The item is a namespaced id string such as minecraft:iron_ingot or shincolle:grudge. It is
     * stored as given and is not checked against any registry here.
     */
    record Icon(int side, int x, int y, String item) implements Part {}
    /**
     * Only pages 1024 and 1025 carry a Cycle, and on both it is the first part. On those pages the
     * largest side used by pictures and icons equals leftMax: 4 on 1024, which uses sides 0, 2 and
     * 4, and 6 on 1025, which uses sides 0 through 6 in steps of 2. rightMax is 1, the side of the
     * second Text.
     */
    record Cycle(int leftMax, int rightMax) implements Part {}

    /**
     * Returned for any key without an entry. It holds the same two Text parts that pages 0, 1,
     * 1012, 1013 and 2004 register explicitly, so those pages look the same whether listed or not.
     */
    private static final List<Part> DEFAULT = List.of(new Text(0, 0, 0), new Text(1, 0, 0));
    /**
     * Keyed by section * 1000 + index. Only the static initializer writes to it, so after class
     * loading every access is a read.
     */
    private static final Map<Integer, List<Part>> PAGES = new HashMap<>();
    static {
        // Keys here fall into sections 0 to 3: key 1024 is section 1, index 24, and key 3013 is
        // section 3, index 13. Registering the same key twice would keep only the later list.
        page(0, text(0,0,0), text(1,0,0));
        page(1, text(0,0,0), text(1,0,0));
        page(1000, text(0,0,0), text(1,0,0), picture(0,0,76,0,0,100,56), icon(0,13,-3,"shincolle:grudge"), icon(0,43,-3,"shincolle:grudge_block"), icon(0,73,-3,"shincolle:compressed_grudge_block"));
        page(1001, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,17,"shincolle:grudge"), icon(0,23,17,"minecraft:iron_ingot"), icon(0,81,17,"shincolle:abyssium"));
        page(1002, text(0,0,0), text(1,0,0), picture(0,0,-6,0,56,100,56), picture(1,0,73,0,112,100,59), icon(0,5,52,"shincolle:polymetal_ore"), icon(0,30,52,"shincolle:polymetal"), icon(0,55,52,"shincolle:polymetal_block"), icon(0,80,52,"shincolle:polymetal_gravel"));
        // The side-0 icons at x 3, 23, 43 and y -3, 17, 37 form a three-by-three grid with 20-unit
        // steps, and the icon at x 81, y 17 sits to its right. Many pages reuse this arrangement
        // over the 100,72,100,62 picture. The side-1 icons here run along y 110 in 25-unit steps.
        page(1003, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"minecraft:iron_ingot"), icon(0,23,-3,"minecraft:iron_ingot"), icon(0,43,-3,"minecraft:iron_ingot"), icon(0,3,17,"minecraft:iron_ingot"), icon(0,23,17,"shincolle:grudge"), icon(0,43,17,"minecraft:iron_ingot"), icon(0,3,37,"minecraft:iron_ingot"), icon(0,23,37,"minecraft:gunpowder"), icon(0,43,37,"minecraft:iron_ingot"), icon(0,81,17,"shincolle:ammo"), icon(1,3,110,"shincolle:ammo"), icon(1,28,110,"shincolle:ammo_container"), icon(1,53,110,"shincolle:heavy_ammo"), icon(1,78,110,"shincolle:heavy_ammo_container"));
        page(1004, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,17,"minecraft:lava_bucket"), icon(0,23,17,"shincolle:grudge"), icon(0,81,17,"shincolle:repair_bucket"));
        page(1005, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,23,-3,"minecraft:nether_star"), icon(0,3,17,"shincolle:abyssium"), icon(0,43,17,"shincolle:abyssium"), icon(0,23,37,"shincolle:abyssium"), icon(0,81,17,"shincolle:marriage_ring"));
        page(1006, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,17,"minecraft:paper"), icon(0,23,17,"shincolle:grudge"), icon(0,81,17,"shincolle:owner_paper"));
        page(1007, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:abyssium"), icon(0,23,-3,"shincolle:abyssium"), icon(0,43,-3,"shincolle:abyssium"), icon(0,3,17,"shincolle:abyssium"), icon(0,23,17,"shincolle:abyssium"), icon(0,43,17,"shincolle:abyssium"), icon(0,23,37,"minecraft:stick"), icon(0,81,17,"shincolle:dismantle_hammer"));
        page(1008, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:dismantle_hammer"), icon(0,23,-3,"shincolle:target_wrench"), icon(0,43,-3,"shincolle:sublimated_grudge_block"), icon(0,3,17,"shincolle:sublimated_grudge_block"), icon(0,23,17,"shincolle:sublimated_grudge_block"), icon(0,43,17,"shincolle:sublimated_grudge_block"), icon(0,81,17,"shincolle:modernization_toolkit"));
        page(1009, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,17,"shincolle:dismantle_hammer"), icon(0,23,17,"shincolle:small_ship_egg"), icon(0,81,17,"shincolle:instant_construction_material"));
        page(1010, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:grudge_block"), icon(0,23,-3,"shincolle:compressed_grudge_block"), icon(0,43,-3,"shincolle:grudge_block"), icon(0,3,17,"shincolle:compressed_grudge_block"), icon(0,23,17,"minecraft:diamond_block"), icon(0,43,17,"shincolle:compressed_grudge_block"), icon(0,3,37,"shincolle:grudge_block"), icon(0,23,37,"shincolle:compressed_grudge_block"), icon(0,43,37,"shincolle:grudge_block"), icon(0,81,17,"shincolle:repair_goddess"));
        // These icons run diagonally from x 3, y 37 up to x 43, y -3. List.of keeps argument
        // order, so callers receive the parts in the order written.
        page(1011, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,37,"shincolle:polymetal"), icon(0,23,17,"shincolle:polymetal"), icon(0,43,-3,"shincolle:grudge_block"), icon(0,81,17,"shincolle:pointer_staff"));
        page(1012, text(0,0,0), text(1,0,0));
        page(1013, text(0,0,0), text(1,0,0));
        page(1014, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,23,-3,"shincolle:polymetal"), icon(0,3,17,"shincolle:polymetal"), icon(0,23,17,"shincolle:polymetal"), icon(0,43,17,"shincolle:polymetal"), icon(0,23,37,"shincolle:polymetal"), icon(0,81,17,"shincolle:toy_airplane"));
        page(1015, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:grudge"), icon(0,23,-3,"shincolle:grudge"), icon(0,43,-3,"shincolle:grudge"), icon(0,3,17,"shincolle:grudge"), icon(0,23,17,"minecraft:writable_book"), icon(0,43,17,"shincolle:grudge"), icon(0,3,37,"shincolle:grudge"), icon(0,23,37,"shincolle:grudge"), icon(0,43,37,"shincolle:grudge"), icon(0,81,17,"shincolle:desk_book"));
        page(1016, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:grudge"), icon(0,23,-3,"shincolle:grudge"), icon(0,43,-3,"shincolle:grudge"), icon(0,3,17,"shincolle:grudge"), icon(0,23,17,"minecraft:compass"), icon(0,43,17,"shincolle:grudge"), icon(0,3,37,"shincolle:grudge"), icon(0,23,37,"shincolle:grudge"), icon(0,43,37,"shincolle:grudge"), icon(0,81,17,"shincolle:desk_radar"));
        page(1017, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:desk_radar"), icon(0,23,-3,"shincolle:desk_book"), icon(0,43,-3,"minecraft:white_wool"), icon(0,3,17,"minecraft:obsidian"), icon(0,23,17,"minecraft:obsidian"), icon(0,43,17,"minecraft:obsidian"), icon(0,3,37,"minecraft:obsidian"), icon(0,43,37,"minecraft:obsidian"), icon(0,81,17,"shincolle:admiral_desk"));
        page(1018, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:abyssium"), icon(0,43,-3,"shincolle:abyssium"), icon(0,3,17,"shincolle:abyssium"), icon(0,23,17,"shincolle:abyssium"), icon(0,43,17,"shincolle:abyssium"), icon(0,23,37,"shincolle:abyssium"), icon(0,81,17,"shincolle:target_wrench"));
        page(1019, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"minecraft:obsidian"), icon(0,23,-3,"minecraft:magma_block"), icon(0,43,-3,"minecraft:obsidian"), icon(0,3,17,"minecraft:magma_block"), icon(0,23,17,"shincolle:grudge_block"), icon(0,43,17,"minecraft:magma_block"), icon(0,3,37,"minecraft:obsidian"), icon(0,23,37,"minecraft:magma_block"), icon(0,43,37,"minecraft:obsidian"), icon(0,81,17,"shincolle:volcano_block"));
        page(1020, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"minecraft:obsidian"), icon(0,23,-3,"shincolle:volcano_block"), icon(0,43,-3,"minecraft:obsidian"), icon(0,3,17,"shincolle:volcano_block"), icon(0,23,17,"shincolle:compressed_grudge_block"), icon(0,43,17,"shincolle:volcano_block"), icon(0,3,37,"minecraft:obsidian"), icon(0,23,37,"shincolle:volcano_block"), icon(0,43,37,"minecraft:obsidian"), icon(0,81,17,"shincolle:volcano_core"));
        page(1021, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:abyssium"), icon(0,43,-3,"shincolle:abyssium"), icon(0,23,17,"minecraft:obsidian"), icon(0,3,37,"shincolle:abyssium"), icon(0,43,37,"shincolle:abyssium"), icon(0,81,17,"shincolle:abyssal_frame"));
        page(1022, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,23,17,"shincolle:grudge"), icon(0,23,37,"minecraft:stick"), icon(0,81,17,"shincolle:waypoint"));
        page(1023, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:abyssium"), icon(0,23,-3,"shincolle:abyssium"), icon(0,43,-3,"shincolle:abyssium"), icon(0,3,17,"shincolle:abyssium"), icon(0,23,17,"shincolle:grudge_block"), icon(0,43,17,"shincolle:abyssium"), icon(0,3,37,"shincolle:abyssium"), icon(0,23,37,"minecraft:piston"), icon(0,43,37,"shincolle:abyssium"), icon(0,81,17,"shincolle:crane"));
        // The parts for sides 0, 2 and 4 repeat the same picture and grid positions; only the side
        // and the items differ between the three sets.
        page(1024, cycle(4,1), text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:dismantle_hammer"), icon(0,23,-3,"shincolle:modernization_toolkit"), icon(0,43,-3,"minecraft:writable_book"), icon(0,3,17,"shincolle:sublimated_grudge_block"), icon(0,23,17,"shincolle:sublimated_grudge_block"), icon(0,43,17,"shincolle:sublimated_grudge_block"), icon(0,3,37,"shincolle:sublimated_grudge_block"), icon(0,81,17,"shincolle:training_book"), picture(2,0,-6,100,72,100,62), icon(2,3,-3,"shincolle:sublimated_grudge"), icon(2,23,-3,"shincolle:sublimated_grudge"), icon(2,43,-3,"shincolle:sublimated_grudge"), icon(2,3,17,"shincolle:sublimated_grudge"), icon(2,23,17,"shincolle:sublimated_grudge"), icon(2,43,17,"shincolle:sublimated_grudge"), icon(2,3,37,"shincolle:sublimated_grudge"), icon(2,23,37,"shincolle:sublimated_grudge"), icon(2,43,37,"shincolle:sublimated_grudge"), icon(2,81,17,"shincolle:sublimated_grudge_block"), picture(4,0,-6,100,72,100,62), icon(4,3,-3,"minecraft:experience_bottle"), icon(4,23,-3,"minecraft:experience_bottle"), icon(4,43,-3,"minecraft:experience_bottle"), icon(4,3,17,"minecraft:experience_bottle"), icon(4,23,17,"shincolle:grudge"), icon(4,43,17,"minecraft:experience_bottle"), icon(4,3,37,"minecraft:experience_bottle"), icon(4,23,37,"minecraft:experience_bottle"), icon(4,43,37,"minecraft:experience_bottle"), icon(4,81,17,"shincolle:sublimated_grudge"));
        page(1025, cycle(6,1), text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"shincolle:polymetal"), icon(0,23,-3,"minecraft:cauldron"), icon(0,43,-3,"shincolle:polymetal"), icon(0,3,17,"shincolle:polymetal"), icon(0,23,17,"minecraft:cauldron"), icon(0,43,17,"shincolle:polymetal"), icon(0,3,37,"shincolle:polymetal"), icon(0,23,37,"minecraft:cauldron"), icon(0,43,37,"shincolle:polymetal"), icon(0,81,17,"shincolle:ship_tank_small"), picture(2,0,-6,100,72,100,62), icon(2,3,-3,"minecraft:obsidian"), icon(2,23,-3,"shincolle:ship_tank_small"), icon(2,43,-3,"minecraft:obsidian"), icon(2,3,17,"minecraft:obsidian"), icon(2,23,17,"shincolle:ship_tank_small"), icon(2,43,17,"minecraft:obsidian"), icon(2,3,37,"minecraft:obsidian"), icon(2,23,37,"shincolle:ship_tank_small"), icon(2,43,37,"minecraft:obsidian"), icon(2,81,17,"shincolle:ship_tank_medium"), picture(4,0,-6,100,72,100,62), icon(4,3,-3,"shincolle:abyssium_block"), icon(4,23,-3,"shincolle:ship_tank_medium"), icon(4,43,-3,"shincolle:abyssium_block"), icon(4,3,17,"shincolle:abyssium_block"), icon(4,23,17,"shincolle:ship_tank_medium"), icon(4,43,17,"shincolle:abyssium_block"), icon(4,3,37,"shincolle:abyssium_block"), icon(4,23,37,"shincolle:ship_tank_medium"), icon(4,43,37,"shincolle:abyssium_block"), icon(4,81,17,"shincolle:ship_tank_large"), picture(6,0,-6,100,72,100,62), icon(6,3,-3,"shincolle:compressed_grudge_block"), icon(6,23,-3,"shincolle:ship_tank_large"), icon(6,43,-3,"shincolle:compressed_grudge_block"), icon(6,3,17,"shincolle:compressed_grudge_block"), icon(6,23,17,"shincolle:ship_tank_large"), icon(6,43,17,"shincolle:compressed_grudge_block"), icon(6,3,37,"shincolle:compressed_grudge_block"), icon(6,23,37,"shincolle:ship_tank_large"), icon(6,43,37,"shincolle:compressed_grudge_block"), icon(6,81,17,"shincolle:ship_tank_huge"));
        page(1026, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,17,"shincolle:grudge"), icon(0,23,17,"minecraft:paper"), icon(0,43,17,"minecraft:lapis_lazuli"), icon(0,81,17,"shincolle:recipe_paper"));
        // Page 1027 has no picture, only a single icon at x 43, y 17.
        page(1027, text(0,0,0), text(1,0,0), icon(0,43,17,"shincolle:op_tool"));
        page(1028, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), icon(0,3,-3,"minecraft:potion"), icon(0,23,-3,"minecraft:potion"), icon(0,43,-3,"minecraft:potion"), icon(0,3,17,"minecraft:potion"), icon(0,23,17,"shincolle:empty_ammunition"), icon(0,43,17,"minecraft:potion"), icon(0,3,37,"minecraft:potion"), icon(0,23,37,"minecraft:potion"), icon(0,43,37,"minecraft:potion"), icon(0,81,17,"shincolle:empty_ammunition"));
        page(2000, text(0,0,0), text(1,0,0), picture(0,0,-6,100,72,100,62), picture(1,0,-6,100,134,100,46), icon(0,3,-3,"shincolle:grudge"), icon(0,23,-3,"minecraft:lava_bucket"), icon(0,43,-3,"shincolle:grudge"), icon(0,3,17,"minecraft:lava_bucket"), icon(0,23,17,"minecraft:obsidian"), icon(0,43,17,"minecraft:lava_bucket"), icon(0,3,37,"minecraft:obsidian"), icon(0,23,37,"minecraft:obsidian"), icon(0,43,37,"minecraft:obsidian"), icon(0,81,17,"shincolle:small_shipyard"));
        // Pages 2001 and 2002 show a 50 by 26 picture at x 25, y -12. Both use v 230 and differ
        // only in u, 0 here and 50 on the next line.
        page(2001, text(0,0,0), text(1,0,0), picture(0,25,-12,0,230,50,26));
        page(2002, text(0,0,0), text(1,0,0), picture(0,25,-12,50,230,50,26));
        // The three 38 by 38 pictures on side 1 sit at x -7, 31 and 69, 38 units apart, and their
        // v values step 0, 38, 76.
        page(2003, text(0,0,0), text(1,0,0), picture(0,0,60,100,180,100,65), picture(1,-7,-18,200,0,38,38), picture(1,31,-18,200,38,38,38), picture(1,69,-18,200,76,38,38));
        page(2004, text(0,0,0), text(1,0,0));
        // Key 3013 is the only entry in section 3.
        page(3013, text(0,0,0), text(1,0,0), picture(0,0,120,100,245,100,11));
    }
    /**
     * Builds the key, then falls back to DEFAULT when it is absent: page(1, 24) reads key 1024,
     * while page(1, 29) finds no entry and yields DEFAULT. Keys stay distinct only while index is
     * between 0 and 999, because page(1, 1000) reads the same key as page(2, 0).
     */
    static List<Part> page(int section, int index) { return PAGES.getOrDefault(section * 1000 + index, DEFAULT); }
    /**
     * List.of makes each stored list unmodifiable and throws on a null part, which would fail
     * class initialization.
     */
    private static void page(int key, Part... parts) { PAGES.put(key, List.of(parts)); }
    private static Part text(int side, int x, int y) { return new Text(side, x, y); }
    private static Part picture(int side, int x, int y, int u, int v, int width, int height) { return new Picture(side, x, y, u, v, width, height); }
    private static Part icon(int side, int x, int y, String item) { return new Icon(side, x, y, item); }
    /**
     * A Cycle sits in the same list as the drawn parts, so code that reads a page list must expect
     * it alongside Text, Picture and Icon.
     */
    private static Part cycle(int leftMax, int rightMax) { return new Cycle(leftMax, rightMax); }
    /**
     * Private constructor; the class is used only through its static members.
     */
    private LegacyBookLayout() {}
}
