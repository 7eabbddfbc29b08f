/*
 * Defines the lifecycle section of a NeoForge config spec and serves its values through static
 * getters. Each getter returns the configured value once SPEC reports loaded, and otherwise the
 * same default the spec declares, so callers get usable numbers before the config file is read.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Ship-entity lifecycle knobs: death countdown, despawn rules and grudge drops. */
public final class ShipLifecycleConfig {
	/**
	 * Assigned last in the static initializer; every getter checks its loaded state before reading
	 * a value field.
	 */
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.IntValue DEATH_TICKS;
	public static final ModConfigSpec.IntValue DESPAWN_BOSS_TICKS;
	public static final ModConfigSpec.IntValue DESPAWN_MINION_TICKS;
	public static final ModConfigSpec.IntValue DESPAWN_EGG_TICKS;
	public static final ModConfigSpec.DoubleValue GRUDGE_DROP_RATE;

	/**
	 * Used both by the define call and by the pre-load fallback in deathTicks, so the two defaults
	 * cannot drift apart.
	 */
	public static final int DEFAULT_DEATH_TICKS = 400;
	/** Ten minutes beside no player. */
	public static final int DEFAULT_DESPAWN_BOSS_TICKS = 12_000;
	/** Thirty seconds. */
	public static final int DEFAULT_DESPAWN_MINION_TICKS = 600;

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		b.push("lifecycle");
		DEATH_TICKS = b.comment("Ticks a sunk ship stays on the surface before it turns into a spawn egg (legacy Death_Time). Zero removes her on the first death tick without an egg.")
			.defineInRange("deathTicks", DEFAULT_DEATH_TICKS, 0, 3600);
		// The upper bound 24 * 60 * 60 * 20 is 1,728,000 ticks, one day at 20 ticks a second; the
		// lower bound -1 is the never-despawn setting.
		DESPAWN_BOSS_TICKS = b.comment("Ticks after which a boss ship (scale 2 and 3) may despawn when no player is near; -1 never (legacy Despawn_Boss)")
			.defineInRange("despawnBossTicks", DEFAULT_DESPAWN_BOSS_TICKS, -1, 24 * 60 * 60 * 20);
		DESPAWN_MINION_TICKS = b.comment("Ticks after which a non-boss enemy ship may despawn when no player is near; -1 never (legacy Despawn_Minion)")
			.defineInRange("despawnMinionTicks", DEFAULT_DESPAWN_MINION_TICKS, -1, 24 * 60 * 60 * 20);
		DESPAWN_EGG_TICKS = b.comment("Dropped ship eggs without NBT expire after this many loaded ticks; -1 never (legacy Despawn_Egg).")
			.defineInRange("despawnEggTicks", 600 * 20, -1, 24 * 60 * 60 * 20);
		GRUDGE_DROP_RATE = b.comment("Grudge per enemy, slime or golem: whole items plus one fractional probability roll (legacy DropRate_Grudge).")
			.defineInRange("grudgeDropRate", 1.0D, 0.0D, 64.0D);
		b.pop();
		SPEC = b.build();
	}

	private ShipLifecycleConfig() {
	}

	public static int deathTicks() {
		return SPEC.isLoaded() ? DEATH_TICKS.get() : DEFAULT_DEATH_TICKS;
	}

	public static int despawnBossTicks() {
		return SPEC.isLoaded() ? DESPAWN_BOSS_TICKS.get() : DEFAULT_DESPAWN_BOSS_TICKS;
	}

	public static int despawnMinionTicks() {
		return SPEC.isLoaded() ? DESPAWN_MINION_TICKS.get() : DEFAULT_DESPAWN_MINION_TICKS;
	}

	public static int despawnEggTicks() {
		// The egg default has no named constant, so this 600 * 20 (12,000 ticks) must be kept
		// equal to the default given to despawnEggTicks above.
		return SPEC.isLoaded() ? DESPAWN_EGG_TICKS.get() : 600 * 20;
	}

	public static double grudgeDropRate() {
		return SPEC.isLoaded() ? GRUDGE_DROP_RATE.get() : 1.0D;
	}
}
