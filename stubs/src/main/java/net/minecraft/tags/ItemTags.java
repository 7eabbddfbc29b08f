// Stand-in for the game API: vanilla item tag keys (members are bound from data files or by the host).
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class ItemTags {
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> COAL_ORES = create("coal_ores");
    public static final TagKey<Item> COPPER_ORES = create("copper_ores");
    public static final TagKey<Item> DIAMOND_ORES = create("diamond_ores");
    public static final TagKey<Item> EMERALD_ORES = create("emerald_ores");
    public static final TagKey<Item> GOLD_ORES = create("gold_ores");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> IRON_ORES = create("iron_ores");
    public static final TagKey<Item> LAPIS_ORES = create("lapis_ores");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> REDSTONE_ORES = create("redstone_ores");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> STONE_CRAFTING_MATERIALS = create("stone_crafting_materials");
    public static final TagKey<Item> STONE_TOOL_MATERIALS = create("stone_tool_materials");
    public static final TagKey<Item> SWORDS = create("swords");

    private ItemTags() {}

    public static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
}
