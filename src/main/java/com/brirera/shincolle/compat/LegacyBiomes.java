package com.brirera.shincolle.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Biome.Type shims: type tests resolve to vanilla biome TAGS, and the numeric
 * biome id becomes a registry lookup of the resolved biome. Behavior is
 * approximate but same-biome checks stay self-consistent.
 */
public final class LegacyBiomes {
    private LegacyBiomes() {}

    /**
     * Type names must match exactly, including case. Unknown names and a null holder both give
     * false. WATER means ocean or river.
     */
    public static boolean isType(Holder<Biome> biome, String type) {
        if (biome == null) return false;
        return switch (type) {
            case "OCEAN" -> biome.is(BiomeTags.IS_OCEAN);
            case "BEACH" -> biome.is(BiomeTags.IS_BEACH);
            case "WATER" -> biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER);
            case "RIVER" -> biome.is(BiomeTags.IS_RIVER);
            case "NETHER" -> biome.is(BiomeTags.IS_NETHER);
            case "END" -> biome.is(BiomeTags.IS_END);
            default -> false;
        };
    }

    public static int id(Level world, BlockPos pos) {
        var b = world.getBiome(pos);
        // The number is the biome's index in this level's registry, so it is only comparable
        // between ids taken from the same registry.
        return world.registryAccess().lookupOrThrow(Registries.BIOME).getId(b.value());
    }
}
