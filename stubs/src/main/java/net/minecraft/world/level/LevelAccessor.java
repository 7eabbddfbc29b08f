// Stand-in for the game API: a level blocks and entities can be changed in.
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.MinecraftServer;

public interface LevelAccessor extends LevelReader, EntityGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    boolean removeBlock(BlockPos pos, boolean moved);

    boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft);

    default boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }

    boolean addFreshEntity(Entity entity);

    RandomSource getRandom();

    long getGameTime();

    long getDayTime();

    Difficulty getDifficulty();

    @Nullable MinecraftServer getServer();

    /**
     * Sounds, level events and particles given to these defaults are dropped here; in the game
     * they reach players nearby.
     */
    default void playSound(@Nullable Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    default void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {}

    default void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
