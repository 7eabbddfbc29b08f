/*
 * Stateless float helpers for damage scaling, minimum damage and dodge chance, with submarine
 * hulls gaining distance-based dodge bonuses by id.
 */
package com.brirera.shincolle.entity.combat;

/** Pure damage and dodge calculations for ships. */
public final class ShipDamageRules {
    public static final float DODGE_LIMIT = 0.75F;
    public static final double SUBMARINE_NEAR_SQ = 36D;
    public static final double SUBMARINE_FAR_SQ = 256D;
    public static final float SUBMARINE_FAR_BONUS = 0.5F;
    public static final float MAGIC_THRESHOLD = 0.01F;

    private ShipDamageRules() {}

    public static boolean magicIsTooWeak(float damage, float maximumHealth) {
        // For example, with maximum health 200, magic damage below 2 is too weak.
        return damage < maximumHealth * MAGIC_THRESHOLD;
    }

    public static float reduceByDefense(float damage, float defense, float random) {
        // random shifts the multiplier by random × 0.5 - 0.25. For example, defense 0.4 with
        // random 0.5 leaves damage × 0.6.
        return damage * (1F - defense + (random * 0.5F - 0.25F));
    }

    public static float shipVersusShip(float damage, int multiplierPercent) {
        // For example, a multiplier of 150 gives 1.5 times the damage.
        return damage * multiplierPercent * 0.01F;
    }

    public static float minimumDamage(float damage) {
        // Positive damage below 1 rises to 1, and zero or negative damage becomes 0.
        if (damage < 1F && damage > 0F) return 1F;
        return damage <= 0F ? 0F : damage;
    }

    /**
     * Base dodge is clamped to 0..0.75. Beyond 6 blocks a submarine adds its level, still capped.
     * Beyond 16 blocks it adds 0.5 uncapped, so base 0.6 with level 0.3 at 20 blocks gives 0.75 +
     * 0.5 = 1.25.
     */
    public static float dodgeChance(float baseDodge, double distanceSquared, float invisibleLevel) {
        float dodge = Math.max(0F, Math.min(DODGE_LIMIT, baseDodge));
        if (invisibleLevel > 0F) {
            if (distanceSquared > SUBMARINE_NEAR_SQ) dodge = Math.min(DODGE_LIMIT, dodge + invisibleLevel);
            if (distanceSquared > SUBMARINE_FAR_SQ) dodge += SUBMARINE_FAR_BONUS;
        }
        return dodge;
    }

    /**
     * Unknown ids give 0, which turns off both distance bonuses.
     */
    public static float invisibleLevel(String shipId) {
        return switch (shipId) {
            case "submarine_so" -> 0.25F;
            case "submarine_u511", "submarine_hime" -> 0.3F;
            case "submarine_ro500", "submarine_new_hime" -> 0.35F;
            case "submarine_ka", "submarine_yo" -> 0.2F;
            default -> 0F;
        };
    }
}
