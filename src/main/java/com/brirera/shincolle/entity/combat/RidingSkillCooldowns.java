/*
 * Tracks remaining and maximum cooldown ticks for four riding skill slots. start sets a slot from
 * ShipRuntimeConfig delays, tick counts every slot down by one, and remaining, maximum and restore
 * copy the arrays out and back in for persistence.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.config.ShipRuntimeConfig;

public final class RidingSkillCooldowns{
	private final int[] remaining = new int[4], maximum = new int[4];

	/**
	 * Slots 0–3 map to attack kinds 1–4; any other slot or a non-finite speed throws.
	 */
	public static int delay(int handydex, double attackSpeed){
		if(!(handydex >= 0 && handydex <= 3 && Double.isFinite(attackSpeed))) throw new IllegalArgumentException("invalid skill");
		return ShipRuntimeConfig.attackDelay(handydex+1, attackSpeed);
	}

	/**
	 * Out-of-range slots report not ready instead of throwing.
	 */
	public boolean ready(int handydex){ return handydex>=0 && handydex<4 && remaining[handydex]==0; }
	public void start(int handydex, double attackSpeed){
		int delay = delay(handydex, attackSpeed);
		remaining[handydex]=maximum[handydex]=delay;
		// Skills 2 and 3 share one cooldown.
		if(handydex>=2) remaining[5-handydex]=maximum[5-handydex]=delay;
	}
	public void tick(){ for(int i=0;i<4;i++) if(remaining[i]>0) remaining[i]--; }
	public int[] remaining(){ return remaining.clone(); }
	public int[] maximum(){ return maximum.clone(); }
	/**
	 * Negative saved values become 0 and missing entries default to 0. The maximum is raised to at
	 * least the remaining value, so saved {5} with an empty max array restores 5 and 5.
	 */
	public void restore(int[] saved, int[] savedMax){
		for(int i=0;i<4;i++){
			remaining[i] = i < saved.length ? Math.max(0, saved[i]) : 0;
			maximum[i] = Math.max(remaining[i], i < savedMax.length ? savedMax[i] : 0);
		}
	}
}
