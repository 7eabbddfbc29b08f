// Stand-in for the game API: the saved world's settings (its overworld's data and world generation options).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    ServerLevelData overworldData();

    WorldOptions worldGenOptions();
}
