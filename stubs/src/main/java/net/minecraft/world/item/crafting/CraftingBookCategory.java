// Stand-in for the game API: the recipe book tab of a crafting recipe.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    public static final com.mojang.serialization.Codec<CraftingBookCategory> CODEC = com.mojang.serialization.Codec.STRING.xmap(
            name -> valueOf(name.toUpperCase(java.util.Locale.ROOT)), category -> category.name().toLowerCase(java.util.Locale.ROOT));
}
