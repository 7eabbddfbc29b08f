/*
 * Derives two cruiser attack counts from ship level and adds a night evasion bonus.
 */
package com.brirera.shincolle.entity.combat;

public final class CruiserSkillProfile{
	private CruiserSkillProfile(){}

	public static int tenryuuAttackCount(int shipLevel){
		// Negative levels count as zero. Level 100 gives 3 + 3 = 6 attacks here, and 2 + 1 = 3 for
		// tatsutaAttackCount.
		return 3 + (int) Math.floor(Math.max(0, shipLevel) * 0.03D);
	}

	public static int tatsutaAttackCount(int shipLevel){
		return 2 + (int) Math.floor(Math.max(0, shipLevel) * 0.015D);
	}

	public static CombatStats nightEvasionStats(CombatStats base, boolean night, boolean hostileTarget){
		// The 0.15 evasion bonus applies only at night against a non-hostile target; otherwise the
		// same base instance is returned.
		return night && !hostileTarget
				? new CombatStats(base.accuracy(), base.evasion() + 0.15D, base.defense(), base.antiAir())
				: base;
	}
}
