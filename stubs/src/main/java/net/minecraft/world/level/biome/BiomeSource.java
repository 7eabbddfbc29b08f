// Stand-in for the game API: which biomes a generator places (the host's levels are one biome).
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public class BiomeSource {
    private final Set<Holder<Biome>> biomes;

    public BiomeSource(Set<Holder<Biome>> biomes) { this.biomes = Set.copyOf(biomes); }

}
