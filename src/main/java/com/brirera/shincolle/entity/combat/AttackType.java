/*
 * Tags each attack type with up to three flags, aerial, torpedo and anti-submarine, that other
 * code can check instead of naming types. No type sets more than one flag. Anti-air and aircraft
 * are both aerial, while melee and both shell types set none.
 */
package com.brirera.shincolle.entity.combat;

/** 攻擊類型及其語意分類。 */
public enum AttackType {
    MELEE(false, false, false),
    LIGHT_SHELL(false, false, false),
    HEAVY_SHELL(false, false, false),
    TORPEDO(false, true, false),
    ANTI_AIR(true, false, false),
    ANTI_SUB(false, false, true),
    AIRCRAFT(true, false, false);

    private final boolean aerial;
    private final boolean torpedo;
    private final boolean antiSubmarine;

    AttackType(boolean aerial, boolean torpedo, boolean antiSubmarine) {
        this.aerial = aerial;
        this.torpedo = torpedo;
        this.antiSubmarine = antiSubmarine;
    }

    public boolean isAerial() { return aerial; }

    public boolean isTorpedo() { return torpedo; }

    public boolean isAntiSubmarine() { return antiSubmarine; }
}
