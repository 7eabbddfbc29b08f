/*
 * Freezes the shooter's hit inputs at fire time so a miss can be decided later with
 * CombatResolver. The inputs can also be persisted in NBT and restored, with a fallback range used
 * whenever data is absent or invalid.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;

public record LegacyHitSnapshot(double hitRange, int level, double missReduction, boolean nauseated){
	/**
	 * Mirrors CombatResolver's checks on range, level and reduction, so a snapshot that was built
	 * successfully never fails those checks later.
	 */
	public LegacyHitSnapshot{
		if(!Double.isFinite(hitRange) || hitRange <= 0 || level < 0
				|| !Double.isFinite(missReduction)) throw new IllegalArgumentException("invalid legacy hit snapshot");
	}

	/**
	 * Ships contribute their attribute hit range, level and whether they have the confusion
	 * (nausea) effect. Any other owner, including null, gets the fallback range with level 0, no
	 * reduction and no nausea. fallbackRange must be positive and finite or the constructor
	 * throws.
	 */
	public static LegacyHitSnapshot capture(Entity owner, double fallbackRange){
		if(owner instanceof PlayableShipEntity ship){
			ShipAttributeSnapshot attributes = ship.attributesSnapshot();
			return new LegacyHitSnapshot(attributes.hitRange(), ship.getShipLevel(),
					attributes.missReduction(), ship.hasEffect(MobEffects.CONFUSION));
		}
		return new LegacyHitSnapshot(fallbackRange, 0, 0D, false);
	}

	/**
	 * distance must be finite and non-negative and roll must lie in [0, 1), or CombatResolver
	 * throws.
	 */
	public boolean misses(double distance, double roll){
		return CombatResolver.misses(hitRange, level, missReduction, nauseated, distance, roll);
	}

	public void save(CompoundTag tag){
		tag.putDouble("LegacyHitRange", hitRange);
		tag.putInt("LegacyHitLevel", level);
		tag.putDouble("LegacyMissReduction", missReduction);
		tag.putBoolean("LegacyNauseated", nauseated);
	}

	/**
	 * Level and reduction read as 0 when their keys are absent. If any stored value is invalid,
	 * the whole snapshot falls back, which also drops the stored nausea flag.
	 */
	public static LegacyHitSnapshot load(CompoundTag tag, double fallbackRange){
		double range = tag.contains("LegacyHitRange") ? tag.getDouble("LegacyHitRange") : fallbackRange;
		int level = tag.getInt("LegacyHitLevel");
		double reduction = tag.getDouble("LegacyMissReduction");
		if(!Double.isFinite(range) || range <= 0 || level < 0 || !Double.isFinite(reduction)){
			return new LegacyHitSnapshot(fallbackRange, 0, 0D, false);
		}
		return new LegacyHitSnapshot(range, level, reduction, tag.getBoolean("LegacyNauseated"));
	}
}
