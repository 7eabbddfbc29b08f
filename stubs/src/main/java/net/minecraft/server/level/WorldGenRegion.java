// Stand-in for the game API: the part of a server level that chunk generation writes to (the host generates no
// chunks, so none is made here; callers only test for it).
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;

public abstract class WorldGenRegion implements WorldGenLevel {
}
