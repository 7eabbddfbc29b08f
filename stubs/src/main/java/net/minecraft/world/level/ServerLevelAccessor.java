// Stand-in for the game API: a level accessor that is (or belongs to) a server level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();

    /** The difficulty at the position (the stand-in's is the level's difficulty). */
    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0F);
    }

    /** Adds the entity and everything riding it. */
    default void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
    }
}
