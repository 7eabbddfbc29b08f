/*
 * Builds hostile ship stats from a per-class multiplier table and a size-indexed base array taken
 * from HostileAttributeConfig. of looks up the class, clamps size to 0–3, multiplies each base
 * slot by the matching multiplier and applies minimum floors. The cooldown helpers then pass the
 * stored attack speed to ShipRuntimeConfig.attackDelay.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.config.HostileAttributeConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;

import java.util.Map;
import java.util.Set;

public record HostileShipStats(float health, float attackLight, float attackHeavy, float defense,
		float attackSpeed, float movement, float range, float knockbackResistance){

	private static final float[][] SIZE_BASE = new float[][]{{250F, 25F, .15F, .7F, .45F, 12F},{500F, 50F, .3F, .9F, .4F, 15F},{1600F, 120F, .5F, 1.6F, .38F, 18F},{3200F, 240F, .75F, 2F, .35F, 22F}};
	/**
	 * Knockback resistance comes straight from this array by clamped size, with no class
	 * multiplier.
	 */
	private static final float[] SIZE_KNOCKBACK = new float[]{.2F, .4F, .85F, 1F};
	/**
	 * Each six-slot array multiplies base slots in order: health, light attack, defense, attack
	 * speed, movement and range. Classes that share an array get identical stats.
	 */
	private static final Map<Integer, float[]> CLASS_MOD = Map.ofEntries(
			Map.entry(51,new float[]{.35F,.35F,.35F,1F,1.1F,.7F}),Map.entry(52,new float[]{.35F,.35F,.35F,1F,1.1F,.7F}),Map.entry(53,new float[]{.35F,.35F,.35F,1F,1.1F,.7F}),Map.entry(54,new float[]{.35F,.35F,.35F,1F,1.1F,.7F}),
			Map.entry(36,new float[]{.4F,.5F,.4F,1.2F,1.2F,.75F}),
			Map.entry(56,new float[]{.55F,.6F,.5F,1F,.9F,.8F}),Map.entry(57,new float[]{.55F,.6F,.5F,1F,.9F,.8F}),
			Map.entry(58,new float[]{.8F,.8F,.8F,.8F,.8F,.9F}),Map.entry(59,new float[]{.8F,.8F,.8F,.8F,.8F,.9F}),
			Map.entry(37,new float[]{1.1F,1.1F,1.1F,1F,.8F,1.05F}),Map.entry(46,new float[]{1.2F,1.2F,1.2F,1.2F,.8F,1.1F}),
			Map.entry(60,new float[]{1F,1.05F,1F,1F,1F,1F}),Map.entry(61,new float[]{1F,1.05F,1F,1F,1F,1F}),Map.entry(62,new float[]{1F,1.05F,1F,1F,1F,1F}),Map.entry(63,new float[]{1F,1.05F,1F,1F,1F,1F}),
			Map.entry(38,new float[]{.25F,.8F,.25F,.75F,.4F,.4F}),Map.entry(39,new float[]{.25F,.8F,.25F,.75F,.4F,.4F}),
			Map.entry(47,new float[]{.8F,.8F,.8F,.75F,.8F,1.2F}),Map.entry(48,new float[]{.8F,.8F,.8F,.75F,.8F,1.2F})
	);

	public static boolean knows(int shipClass){ return CLASS_MOD.containsKey(shipClass); }
	public static Set<Integer> classIds(){ return CLASS_MOD.keySet(); }
	/**
	 * Returns null for class ids not in the table, so callers should check knows first. Sizes
	 * below 0 or above 3 use the nearest end.
	 */
	public static HostileShipStats of(int shipClass, int size){
		float[] mod = CLASS_MOD.get(shipClass);
		if(mod == null) return null;
		int clampedSize = Math.max(0, Math.min(3, size));
		float[] base = HostileAttributeConfig.base(clampedSize);
		// Heavy attack is always three times light attack. For example, a base light value of 50
		// with multiplier 0.35 gives 17.5 light and 52.5 heavy.
		float light = base[1] * mod[1];
		// Health, both attacks and range are floored at 1, and attack speed at 0.2. Defense and
		// movement have no floor.
		return new HostileShipStats(Math.max(1F, base[0] * mod[0]), Math.max(1F, light),
				Math.max(1F, light * 3F), base[2] * mod[2], Math.max(.2F, base[3] * mod[3]),
				base[4] * mod[4], Math.max(1F, base[5] * mod[5]), SIZE_KNOCKBACK[clampedSize]);
	}

	/**
	 * One eighth of light attack, so 17.5 light gives 2.1875 melee.
	 */
	public float melee(){ return attackLight * 0.125F; }
	/**
	 * The first argument selects the attack kind: 1 for light here, 2 for heavy and 3 for aircraft
	 * below.
	 */
	public int lightCooldownTicks(){ return ShipRuntimeConfig.attackDelay(1, attackSpeed); }
	public int heavyCooldownTicks(){ return ShipRuntimeConfig.attackDelay(2, attackSpeed); }
	public int aircraftCooldownTicks(){ return ShipRuntimeConfig.attackDelay(3, attackSpeed); }
}
