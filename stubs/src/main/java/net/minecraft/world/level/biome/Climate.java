// Stand-in for the game API: the climate noise biomes are chosen by.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.RandomState;

public final class Climate {
    private Climate() {}

    /** Samples a level's climate (the host's levels are one biome, so it only keeps where it came from). */
    public record Sampler(RandomState randomState) {}
}
