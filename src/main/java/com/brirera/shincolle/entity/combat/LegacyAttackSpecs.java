/*
 * Registers one fixed AttackSpec per attack type at class load and serves lookups from that table.
 */
package com.brirera.shincolle.entity.combat;

import java.util.EnumMap;
import java.util.Map;

public final class LegacyAttackSpecs{

	/**
	 * The map is keyed by each spec's own type, so a second add for the same type would replace
	 * the first.
	 */
	private static final Map<AttackType, AttackSpec> SPECS = new EnumMap<>(AttackType.class);

	static{
		add(new AttackSpec(AttackType.MELEE, 1, 0, 3, 20, 0, 0));
		add(new AttackSpec(AttackType.LIGHT_SHELL, 1, 3, 12, 30, 1, 1));
		add(new AttackSpec(AttackType.HEAVY_SHELL, 1.8D, 6, 24, 60, 3, 2));
		add(new AttackSpec(AttackType.TORPEDO, 2.2D, 4, 18, 80, 2, 3));
		add(new AttackSpec(AttackType.ANTI_AIR, 0.8D, 0, 16, 10, 1, 1));
		add(new AttackSpec(AttackType.ANTI_SUB, 1.3D, 0, 10, 40, 2, 2));
		add(new AttackSpec(AttackType.AIRCRAFT, 1.5D, 8, 48, 100, 4, 3));
	}

	private LegacyAttackSpecs(){}

	private static void add(AttackSpec spec){ SPECS.put(spec.type(), spec); }

	/**
	 * Returns null for any type that has no registered spec.
	 */
	public static AttackSpec get(AttackType type){ return SPECS.get(type); }

	/**
	 * Returns an unmodifiable copy, so callers cannot change the shared table.
	 */
	public static Map<AttackType, AttackSpec> all(){ return Map.copyOf(SPECS); }
}
