// Stand-in for the game API: the random numbers of world generation, seeded per chunk or feature.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(RandomSource source) { super(source.nextLong()); }

    /** Seeds from the world seed and a chunk's position, as structure placement does. */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong(), b = nextLong();
        setSeed(chunkX * a ^ chunkZ * b ^ seed);
    }

    public void setLargeFeatureWithSalt(long seed, int regionX, int regionZ, int salt) {
        setSeed(regionX * 341873128712L + regionZ * 132897987541L + seed + salt);
    }
}
