// Stand-in for the game API: a server level's saved times.
package net.minecraft.world.level.storage;

public interface ServerLevelData {
    long getGameTime();

    long getDayTime();
}
