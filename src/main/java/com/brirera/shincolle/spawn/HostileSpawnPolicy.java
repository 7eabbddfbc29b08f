/*
 * Turns one spawn attempt's gathered facts into a single Decision by checking peaceful difficulty,
 * the ring gate, biome, the loaded hostile cap, a percent roll and a found water spot, in that
 * order. The first failing check names the result, so this order decides which reason is reported
 * when several apply.
 */
package com.brirera.shincolle.spawn;

import java.util.Objects;
import java.util.function.IntSupplier;

public final class HostileSpawnPolicy {

	private static final int RANDOM_BOUND = 100;

	private HostileSpawnPolicy() { }

	public static Decision evaluate(Request request, IntSupplier randomRoll) {
		Objects.requireNonNull(request, "request");
		Objects.requireNonNull(randomRoll, "randomRoll");
		if (request.peaceful()) {
			return Decision.PEACEFUL;
		}
		if (!RingGatePolicy.allowsSpawn(request.ringGateEnabled(), request.playerHasRing())) {
			return Decision.RING_REQUIRED;
		}
		if (!request.seaOrBeachBiome()) {
			return Decision.WRONG_BIOME;
		}
		// Equal counts already block, so a cap of 0 blocks every spawn.
		if (request.loadedHostileCount() >= request.maxLoadedHostiles()) {
			return Decision.HOSTILE_LIMIT_REACHED;
		}
		// The roll is drawn only after the earlier checks pass, so those rejections use no random
		// value.
		int roll = randomRoll.getAsInt();
		if (roll < 0 || roll >= RANDOM_BOUND) {
			throw new IllegalArgumentException("random roll must be between 0 and " + (RANDOM_BOUND - 1));
		}
		// Rolls 0..chance-1 pass: with chance 25, rolls 0..24 pass (25%); chance 0 never passes
		// and 100 always does.
		if (roll >= request.spawnChancePercent()) {
			return Decision.RANDOM_REJECTED;
		}
		return request.waterSpawnCandidate()
				? Decision.ALLOWED : Decision.NO_WATER_CANDIDATE;
	}

	public enum Decision {
		ALLOWED,
		PEACEFUL,
		RING_REQUIRED,
		WRONG_BIOME,
		HOSTILE_LIMIT_REACHED,
		RANDOM_REJECTED,
		NO_WATER_CANDIDATE
	}

	public record Request(boolean peaceful, boolean ringGateEnabled, boolean playerHasRing,
			boolean seaOrBeachBiome, int loadedHostileCount, int maxLoadedHostiles,
			int spawnChancePercent, boolean waterSpawnCandidate) {
		public Request(boolean peaceful, boolean ringGateEnabled, boolean playerHasRing,
				boolean seaOrBeachBiome, int loadedHostileCount, int maxLoadedHostiles,
				int spawnChancePercent, boolean waterSpawnCandidate) {
			// Checks run before any field is set, so a Request with invalid counts or percent
			// cannot be built.
			if (loadedHostileCount < 0) {
				throw new IllegalArgumentException(
						"loadedHostileCount must not be negative");
			}
			if (maxLoadedHostiles < 0) {
				throw new IllegalArgumentException(
						"maxLoadedHostiles must not be negative");
			}
			if (spawnChancePercent < 0 || spawnChancePercent > 100) {
				throw new IllegalArgumentException(
						"spawnChancePercent must be between 0 and 100");
			}
			this.peaceful = peaceful;
			this.ringGateEnabled = ringGateEnabled;
			this.playerHasRing = playerHasRing;
			this.seaOrBeachBiome = seaOrBeachBiome;
			this.loadedHostileCount = loadedHostileCount;
			this.maxLoadedHostiles = maxLoadedHostiles;
			this.spawnChancePercent = spawnChancePercent;
			this.waterSpawnCandidate = waterSpawnCandidate;
		}
	}
}
