/*
 * Ties the entities of a game test batch to that batch so they can all be discarded together once
 * the batch finishes. Attackers are registered under a batch per level. Arrows and RensouhouEntity
 * summons are then attributed to a batch through the attacker UUID they report. The state is held
 * in two static maps keyed by level identity, so an attacker must be registered before anything it
 * generates can be tracked.
 */
package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Tracks fixture attackers and the arrows or summons they generate per level and
 * batch, and discards them when the batch finishes.
 */
final class MovementFixtureCleanup {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Level to batch name to the entities that batch must discard, kept in insertion order.
	 */
	private static final Map<ServerLevel, Map<String, List<Entity>>> OWNED = new IdentityHashMap<>();
	/**
	 * Level to attacker UUID to the batch that owns it.
	 */
	private static final Map<ServerLevel, Map<UUID, String>> ATTACKERS = new IdentityHashMap<>();

	static void trackAttacker(final ServerLevel level, final String batch, final Entity attacker) {
		Map<UUID, String> assignments = ATTACKERS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
		// Registering the same attacker again for the same batch is allowed; a different batch
		// throws. Either way the entity is appended to the batch's list again.
		String existing = assignments.putIfAbsent(attacker.getUUID(), batch);
		if (existing != null && !existing.equals(batch)) {
			throw new IllegalStateException("Fixture attacker assigned twice");
		}
		track(level, batch, attacker);
	}

	static void trackGenerated(final ServerLevel level, final Entity generated) {
		var assignments = ATTACKERS.get(level);
		if (assignments == null) {
			return;
		}

		UUID owner = null;
		// An arrow resolves through its owner entity and a summon through hostId. Any other
		// entity, or one with no owner, is ignored.
		if (generated instanceof AbstractArrow arrow && arrow.getOwner() != null) {
			owner = arrow.getOwner().getUUID();
		} else if (generated instanceof RensouhouEntity summon) {
			owner = summon.hostId();
		}

		String batch = owner == null ? null : assignments.get(owner);
		if (batch == null) return;

		track(level, batch, generated);
		LOGGER.info("FIXTURE_GENERATED batch={} owner={} entity={} type={}",
			batch, owner, generated.getUUID(), generated.getType().toShortString());
	}

	static void track(final ServerLevel level, final String batch, final Entity entity) {
		OWNED.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
			.computeIfAbsent(batch, ignored -> new ArrayList<>())
			.add(entity);
	}

	static void finishBatch(final ServerLevel level, final String batch) {
		var assignments = ATTACKERS.get(level);
		if (assignments != null) {
			// Drops the attacker assignments of this batch first, so nothing generated from now on
			// is attributed to it. The per-level map is removed once it is empty.
			assignments.values().removeIf(batch::equals);
			if (assignments.isEmpty()) ATTACKERS.remove(level);
		}

		final var batches = OWNED.get(level);
		if (batches == null) return;
		// Taking the list out of the map before discarding means a second call for the same batch
		// finds nothing and returns early.
		final var entries = batches.remove(batch);
		if (batches.isEmpty()) OWNED.remove(level);
		if (entries == null) return;

		for (Entity entity : entries) {
			// The removed state and the position are read before discard, so the log shows the
			// entity's state from before cleanup. lookupAvailable reports whether the level still
			// resolves the UUID afterwards.
			final boolean alreadyRemoved = entity.isRemoved();
			final Vec3 position = entity.position();
			entity.discard();
			LOGGER.info("FIXTURE_CLEANUP batch={} entity={} type={} position={} alreadyRemoved={} removed={} lookupAvailable={}",
				batch, entity.getUUID(), entity.getType().toShortString(), position, alreadyRemoved, entity.isRemoved(),
				level.getEntity(entity.getUUID()) != null);
		}
	}

	private MovementFixtureCleanup() {}
}
