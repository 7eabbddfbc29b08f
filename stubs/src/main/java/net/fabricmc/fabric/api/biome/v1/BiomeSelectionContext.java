// Stand-in for the Fabric API: what a biome selector is asked about one biome.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface BiomeSelectionContext {
    /** Whether the biome can generate in the dimension. */
    boolean canGenerateIn(ResourceKey<Level> dimension);
}
