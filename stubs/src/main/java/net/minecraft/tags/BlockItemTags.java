// Stand-in for the game API (newer shape): tags that exist for blocks and items under one name.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Pairs same-named block and item tag keys, built by BlockTags.create and ItemTags.create.
 */
public final class BlockItemTags {
    public static final BlockItemTag IRON_ORES = of("iron_ores");
    public static final BlockItemTag COAL_ORES = of("coal_ores");
    public static final BlockItemTag COPPER_ORES = of("copper_ores");
    public static final BlockItemTag GOLD_ORES = of("gold_ores");
    public static final BlockItemTag REDSTONE_ORES = of("redstone_ores");
    public static final BlockItemTag LAPIS_ORES = of("lapis_ores");
    public static final BlockItemTag DIAMOND_ORES = of("diamond_ores");
    public static final BlockItemTag EMERALD_ORES = of("emerald_ores");

    private BlockItemTags() {}

    public record BlockItemTag(TagKey<Block> block, TagKey<Item> item) {}

    private static BlockItemTag of(String name) { return new BlockItemTag(BlockTags.create(name), ItemTags.create(name)); }
}
