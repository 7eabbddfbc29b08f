/*
 * Counts a per-player boss cooldown on each server tick while the player is in an ocean or beach
 * biome and has a marriage ring. When it is due, the cooldown is reset from config and a
 * one-in-four roll decides whether to place a fleet. trySpawn probes up to twenty water surfaces
 * 32..63 blocks away on each axis, spawns bosses and escorts at the first usable one and
 * broadcasts its position. spawnShip is also used by the periodic patrol spawner.
 */
package com.brirera.shincolle.spawn;

import com.brirera.shincolle.config.HostileSpawnConfig;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.player.AdmiralCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class BossFleetSpawner {

	private BossFleetSpawner() { }

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Client players, non-server levels, disabled spawning and peaceful difficulty return
		// here, so the cooldown does not advance in those cases.
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !(event.getEntity().level() instanceof ServerLevel level)
				|| !HostileSpawnConfig.ENABLED.get()
				|| level.getDifficulty() == Difficulty.PEACEFUL) {
			return;
		}

		AdmiralCapabilities.get(player).ifPresent(data -> {
			boolean inSea = level.getBiome(player.blockPosition()).is(BiomeTags.IS_OCEAN)
					|| level.getBiome(player.blockPosition()).is(BiomeTags.IS_BEACH);
			int cooldown = BossFleetPolicy.advanceCooldown(data.bossCooldown(), inSea,
					MarriageRingPossession.hasRing(player));
			// Not yet due: store the decremented or unchanged value and wait for a later tick.
			if (!BossFleetPolicy.isDue(cooldown)) {
				data.setBossCooldown(cooldown);
				return;
			}

			// The reset comes before the roll, so a failed roll or failed placement still costs a
			// full cooldown.
			data.setBossCooldown(HostileSpawnConfig.bossCooldownTicks());
			if (BossFleetPolicy.fleetAppears(level.random.nextInt(BossFleetPolicy.FLEET_ROLL_BOUND))) {
				trySpawn(level, player.blockPosition());
			}
		});
	}

	static boolean trySpawn(ServerLevel level, BlockPos center) {
		RandomSource random = level.random;
		for (int attempt = 0; attempt < BossFleetPolicy.LOCATION_ATTEMPTS; attempt++) {
			// Each offset is 32..63 with a random sign, so the spot is at least 32 blocks from the
			// player on both x and z.
			int dx = BossFleetPolicy.MIN_DISTANCE
					+ random.nextInt(BossFleetPolicy.DISTANCE_SPREAD);
			int dz = BossFleetPolicy.MIN_DISTANCE
					+ random.nextInt(BossFleetPolicy.DISTANCE_SPREAD);
			int x = center.getX() + (random.nextBoolean() ? dx : -dx);
			int z = center.getZ() + (random.nextBoolean() ? dz : -dz);
			Optional<BlockPos> surface = surfaceWater(level, x, z);
			// Unloaded or dry columns, and spots with two or more bosses within 48 blocks, use up
			// an attempt.
			if (surface.isEmpty() || BossFleetPolicy.isCrowded(bossesNear(level, surface.get()))) {
				continue;
			}
			List<ShipEntity> fleet = spawnFleet(level, surface.get(), random);
			// If no ship could be placed, the search moves to the next location instead of ending.
			if (!fleet.isEmpty()) {
				announce(level, surface.get(), random);
				return true;
			}
		}
		return false;
	}

	static Optional<BlockPos> surfaceWater(ServerLevel level, int x, int z) {
		// Unloaded columns are rejected before any height or fluid lookup.
		if (!level.hasChunkAt(new BlockPos(x, level.getMinBuildHeight(), z))) {
			return Optional.empty();
		}
		// WORLD_SURFACE gives the first free block above the top, so minus one is the topmost
		// block, which must be water.
		BlockPos surface = new BlockPos(x,
				level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
		return level.getFluidState(surface).is(FluidTags.WATER)
				? Optional.of(surface) : Optional.empty();
	}

	public static int bossesNear(ServerLevel level, BlockPos pos) {
		return level.getEntitiesOfClass(ShipEntity.class,
				new AABB(pos).inflate(BossFleetPolicy.NEARBY_RADIUS), ShipEntity::isBoss).size();
	}

	public static List<ShipEntity> spawnFleet(ServerLevel level, BlockPos origin, RandomSource random) {
		List<ShipEntity> fleet = new ArrayList<>();
		// Boss rolls 0..99 map to scale 2 or 3 and escort rolls 0..1 to scale 0 or 1; jitter 3
		// shifts each ship 0..2 blocks on x and z.
		for (int i = 0; i < HostileSpawnConfig.bossCount(); i++) {
			spawnShip(level, origin, BossFleetPolicy.bossScale(
					random.nextInt(100)), 3, random, fleet);
		}
		for (int i = 0; i < HostileSpawnConfig.escortCount(); i++) {
			spawnShip(level, origin, BossFleetPolicy.escortScale(
					random.nextInt(2)), 3, random, fleet);
		}
		return fleet;
	}

	public static Optional<ShipEntity> spawnShip(ServerLevel level, BlockPos origin, int scale,
			int jitter, RandomSource random, List<ShipEntity> sink) {
		// A rolled type whose instance is not a ShipEntity yields an empty result.
		if (!(HostileMobRoll.roll(random).create(level) instanceof ShipEntity ship)) {
			return Optional.empty();
		}
		ship.setScaleLevel(scale);
		// The +0.5 centres the ship on the block; jitter only moves it in the positive direction.
		double spawnX = origin.getX() + 0.5
				+ (jitter > 0 ? random.nextInt(jitter) : 0);
		double spawnZ = origin.getZ() + 0.5
				+ (jitter > 0 ? random.nextInt(jitter) : 0);
		// Tries the surface block and up to three blocks above, using the first height without
		// collision.
		for (int lift = 0; lift < 4; lift++) {
			double y = origin.getY() + 0.5 + lift;
			ship.moveTo(spawnX, y, spawnZ, random.nextFloat() * 360.0F, 0.0F);
			if (level.noCollision(ship)) {
				// A refused add returns empty without touching sink, and sink may be null when
				// only the Optional is wanted.
				if (!level.addFreshEntity(ship)) {
					return Optional.empty();
				}
				if (sink != null) {
					sink.add(ship);
				}
				return Optional.of(ship);
			}
		}
		return Optional.empty();
	}

	private static void announce(ServerLevel level, BlockPos pos, RandomSource random) {
		// One of two translated headlines, chosen evenly, is shown in yellow, followed by the
		// coordinates in aqua.
		Component message = Component.translatable(random.nextInt(2) == 0
						? "message.shincolle.boss_spawn.1" : "message.shincolle.boss_spawn.2")
				.withStyle(ChatFormatting.YELLOW)
				.append(Component.literal(" " + pos.getX() + " " + pos.getY() + " " + pos.getZ())
						.withStyle(ChatFormatting.AQUA));
		level.getServer().getPlayerList().broadcastSystemMessage(message, false);
	}
}
