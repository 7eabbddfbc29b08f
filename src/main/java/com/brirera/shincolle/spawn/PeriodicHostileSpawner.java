/*
 * On every 128th tick of each server player, gathers the facts HostileSpawnPolicy needs and, if
 * allowed, spawns the configured number of patrol groups on water 20..49 blocks from the player.
 * The first group reuses the water spot found while gathering facts, and each later group searches
 * again. Ships come from BossFleetSpawner.spawnShip with no jitter, at scale 1 for 20% of them and
 * 0 otherwise.
 */
package com.brirera.shincolle.spawn;

import com.brirera.shincolle.config.HostileSpawnConfig;
import com.brirera.shincolle.entity.ShipEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Periodically spawns groups of hostile ships in water near players. */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class PeriodicHostileSpawner {

	private static final int MIN_HORIZONTAL_DISTANCE = 20;
	private static final int MAX_HORIZONTAL_DISTANCE = 49;

	private PeriodicHostileSpawner() { }

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !(event.getEntity().level() instanceof ServerLevel level)
				|| !HostileSpawnConfig.ENABLED.get()
				|| !HostileSpawnCadence.isEvaluationTick(player.tickCount)) {
			return;
		}
		evaluate(level, player);
	}

	private static void evaluate(ServerLevel level, ServerPlayer player) {
		// The hostile count and first water search run before the policy decides, so they cost
		// work even when the policy rejects.
		int loaded = countLoadedHostiles(level);
		Optional<BlockPos> firstCandidate = findWaterCandidate(level, player.blockPosition(),
				HostileSpawnConfig.CANDIDATE_ATTEMPTS.get());
		boolean oceanOrBeach = level.getBiome(player.blockPosition()).is(BiomeTags.IS_OCEAN)
				|| level.getBiome(player.blockPosition()).is(BiomeTags.IS_BEACH);
		HostileSpawnPolicy.Request request = new HostileSpawnPolicy.Request(
				level.getDifficulty() == Difficulty.PEACEFUL,
				HostileSpawnConfig.REQUIRE_MARRIAGE_RING.get(),
				MarriageRingPossession.hasRing(player),
				oceanOrBeach,
				loaded,
				HostileSpawnConfig.MAX_LOADED_HOSTILES.get(),
				HostileSpawnConfig.SPAWN_CHANCE_PERCENT.get(),
				firstCandidate.isPresent());
		// The lambda draws 0..99, matching the range the policy accepts.
		if (HostileSpawnPolicy.evaluate(request, () -> level.random.nextInt(100))
				!= HostileSpawnPolicy.Decision.ALLOWED) {
			return;
		}

		spawnConfiguredGroups(level, level.random,
				group -> group == 0 ? firstCandidate
						: findWaterCandidate(level, player.blockPosition(),
								HostileSpawnConfig.CANDIDATE_ATTEMPTS.get()));
	}

	private static int countLoadedHostiles(ServerLevel level) {
		int count = 0;
		// Only entities that are both ShipEntity and Enemy count toward the cap.
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof ShipEntity && entity instanceof Enemy) {
				count++;
			}
		}
		return count;
	}

	static Optional<BlockPos> findWaterCandidate(ServerLevel level, BlockPos player, int attempts) {
		for (int attempt = 0; attempt < attempts; attempt++) {
			// Distance is uniform in 20..49 and the angle in 0..2π; for example distance 30 at
			// angle 0 gives an offset of (+30, 0).
			int distance = MIN_HORIZONTAL_DISTANCE + level.random.nextInt(
					MAX_HORIZONTAL_DISTANCE - MIN_HORIZONTAL_DISTANCE + 1);
			double angle = level.random.nextDouble() * Math.PI * 2.0D;
			int x = player.getX() + (int) Math.round(Math.cos(angle) * distance);
			int z = player.getZ() + (int) Math.round(Math.sin(angle) * distance);
			BlockPos approximate = new BlockPos(x, player.getY(), z);
			// An unloaded chunk uses up an attempt without any height lookup.
			if (!level.hasChunkAt(approximate)) {
				continue;
			}
			int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
			// The block just below the WORLD_SURFACE height must be water, matching the boss
			// spawner.
			BlockPos candidate = new BlockPos(x, surfaceY - 1, z);
			if (level.getFluidState(candidate).is(FluidTags.WATER)) {
				return Optional.of(candidate);
			}
		}
		return Optional.empty();
	}

	public static List<ShipEntity> spawnConfiguredGroups(ServerLevel level, RandomSource random,
			IntFunction<Optional<BlockPos>> groupToCandidate) {
		List<ShipEntity> spawned = new ArrayList<>();
		PatrolGroupSize sizes = HostileSpawnConfig.patrolGroupSize();
		for (int group = 0; group < HostileSpawnConfig.groupsPerSpawn(); group++) {
			Optional<BlockPos> candidate = groupToCandidate.apply(group);
			// A group with no water spot is skipped and later groups still run.
			if (candidate.isEmpty()) {
				continue;
			}
			// Each group rolls its own size, and failed placements leave it smaller.
			int units = sizes.roll(random);
			for (int unit = 0; unit < units; unit++) {
				BossFleetSpawner.spawnShip(level, candidate.get(),
						BossFleetPolicy.patrolScale(random.nextInt(10)),
						0, random, spawned);
			}
		}
		// Returns an unmodifiable copy of the ships that were added.
		return List.copyOf(spawned);
	}
}
