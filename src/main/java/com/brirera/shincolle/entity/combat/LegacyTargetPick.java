package com.brirera.shincolle.entity.combat;

import java.util.List;

import net.minecraft.util.RandomSource;

public final class LegacyTargetPick{
	private LegacyTargetPick(){}

	/**
	 * Returns null for an empty list. With three or more entries it picks uniformly among the
	 * three nearest; with one or two it always takes the first.
	 */
	public static <T> T pick(List<T> nearestFirst, RandomSource random){
		if(nearestFirst.isEmpty()) return null;
		return nearestFirst.size() > 2 ? nearestFirst.get(random.nextInt(3)) : nearestFirst.get(0);
	}
}
