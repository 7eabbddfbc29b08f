// Stand-in for the game API: a level accessor that is (or belongs to) a server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
