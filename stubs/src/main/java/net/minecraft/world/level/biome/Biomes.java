// Stand-in for the game API: the keys of the vanilla biomes the mod names.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only six vanilla biome keys are declared here, whereas the game's class declares one key for
 * every vanilla biome.
 */
public final class Biomes {
    public static final ResourceKey<Biome> DEEP_OCEAN = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("deep_ocean"));
    public static final ResourceKey<Biome> NETHER_WASTES = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("nether_wastes"));
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));
    public static final ResourceKey<Biome> SNOWY_TAIGA = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("snowy_taiga"));
    public static final ResourceKey<Biome> SWAMP = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("swamp"));
    public static final ResourceKey<Biome> DESERT = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("desert"));

    private Biomes() {}
}
