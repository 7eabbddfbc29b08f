/*
 * Holds one upgrade level per Axis in a mutable array, saved as an NBT int array and also packable
 * into an int (2 bits per axis) or a long (7 bits per axis). upgradeRandom raises one axis that is
 * below the maximum from ShipRuntimeConfig, trying a random axis first. setLevel, load and both
 * unpackers clamp levels into 0..100 independently of that configured maximum.
 */
package com.brirera.shincolle.entity.state;

import com.brirera.shincolle.config.ShipRuntimeConfig;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/** Per-axis upgrade levels, clamped to 0-100 when set or loaded. */
public final class ShipModernization {
	public static final int MAX_LEVEL = 3;

	private static final String LEVELS_TAG = "Levels";
	/**
	 * Indexed by Axis ordinal; both constructors as used here give it one entry per Axis.
	 */
	private final int[] levels;

	public enum Axis { HEALTH, ATTACK, DEFENSE, ATTACK_SPEED, MOVEMENT, RANGE }

	public ShipModernization() {
		this.levels = new int[Axis.values().length];
	}

	private ShipModernization(int[] levels) {
		this.levels = levels;
	}

	public int level(Axis axis) {
		return levels[axis.ordinal()];
	}

	public boolean isMaximum() {
		// With a configured maximum of 0, a fresh instance is already maximal.
		return Arrays.stream(levels).allMatch(level -> level >= maximumLevel());
	}

	public Optional<Axis> upgradeRandom(RandomSource random) {
		int selected = random.nextInt(levels.length);
		if (levels[selected] < maximumLevel()) {
			levels[selected]++;
			return Optional.of(Axis.values()[selected]);
		}
		// The fallback scans from HEALTH upward; the result is empty only when every axis is at
		// the maximum.
		for (int index = 0; index < levels.length; index++) {
			if (levels[index] < maximumLevel()) {
				levels[index]++;
				return Optional.of(Axis.values()[index]);
			}
		}
		return Optional.empty();
	}

	public void setLevel(Axis axis, int level) {
		levels[axis.ordinal()] = clamp(level);
	}

	public int packed() {
		// 2-bit fields hold only 0..3, so larger levels throw instead of being truncated. For
		// example levels 1, 2, 0, 0, 0, 3 pack as 1 + 8 + 3072 = 3081.
		if (Arrays.stream(levels).anyMatch(level -> level > 3)) throw new IllegalStateException("Use packedWide for modernization levels above three");
		int packed = 0;
		for (int index = 0; index < levels.length; index++) packed |= levels[index] << (index * 2);
		return packed;
	}

	public long packedWide() {
		long packed = 0L;
		// 7 bits hold 0..127, which covers the 0..100 clamp; the six axes use 42 bits.
		for (int index = 0; index < levels.length; index++) packed |= ((long) levels[index]) << (index * 7);
		return packed;
	}

	public static ShipModernization fromPackedWide(long packed) {
		ShipModernization result = new ShipModernization();
		// Fields holding 101..127 clamp to 100.
		for (int index = 0; index < result.levels.length; index++) result.levels[index] = clamp((int) ((packed >>> (index * 7)) & 0x7FL));
		return result;
	}

	public static int maximumLevel() {
		return ShipRuntimeConfig.modernizationLimit();
	}

	public static ShipModernization fromPacked(int packed) {
		ShipModernization result = new ShipModernization();
		for (int index = 0; index < result.levels.length; index++) {
			result.levels[index] = clamp((packed >>> (index * 2)) & 3);
		}
		return result;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putIntArray(LEVELS_TAG, levels);
		return tag;
	}

	public static ShipModernization load(CompoundTag tag) {
		// A missing tag gives an empty array, so all levels are 0; a short array leaves trailing
		// axes at 0, and extra entries are ignored.
		int[] loaded = tag.getIntArray(LEVELS_TAG).orElse(new int[0]);
		int[] safe = new int[Axis.values().length];
		for (int index = 0; index < safe.length && index < loaded.length; index++) safe[index] = clamp(loaded[index]);
		return new ShipModernization(safe);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(100, value));
	}
}
