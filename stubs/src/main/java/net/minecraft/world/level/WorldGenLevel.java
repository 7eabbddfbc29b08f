// Stand-in for the game API: the level world generation writes to.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    default long getSeed() { return 0L; }
}
