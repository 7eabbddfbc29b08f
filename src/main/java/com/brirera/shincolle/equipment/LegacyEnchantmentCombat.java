/*
 * Turns the enchantments on an equipment stack into an Effects bundle and folds that bundle into
 * an EquipmentStats record. from reads each enchantment's registry key and level, asks effectFor
 * for its contribution and sums the results. applyTo then passes that total, plus whether the item
 * counts as a weapon, to applyModifiers. A few vanilla enchantments have dedicated effects, the
 * other listed vanilla ones add nothing, and any other enchantment gives a small flat bonus to
 * every value. The weapon flag decides whether the ammo or the grudge bonus is applied.
 */
package com.brirera.shincolle.equipment;

import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.item.LegacyCombatEquipmentItem;
import com.brirera.shincolle.item.LegacySupportEquipmentItem;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

/**
 * Maps enchantments on equipment to combat modifiers.
 */
public final class LegacyEnchantmentCombat {

    /**
     * Zero effect, returned for empty or unenchanted stacks and for non-positive levels, and
     * adding it changes nothing.
     */
    public static final Effects NONE = new Effects(CombatRates.ZERO, 0, 0, 0);

    // Vanilla enchantment paths known to the legacy mapping; those without a dedicated case add nothing.
    private static final Set<String> LEGACY_RECOGNIZED = Set.of(
            "protection", "fire_protection", "blast_protection", "projectile_protection",
            "sharpness", "smite", "bane_of_arthropods", "power", "unbreaking", "efficiency",
            "aqua_affinity", "depth_strider", "feather_falling", "knockback", "punch",
            "frost_walker", "fire_aspect", "flame", "lure", "thorns", "respiration",
            "looting", "fortune", "luck_of_the_sea", "silk_touch", "infinity", "mending");

    /**
     * Static methods only, so there are no instances.
     */
    private LegacyEnchantmentCombat() {}

    public static Effects from(ItemStack stack) {
        if (stack.isEmpty() || !stack.isEnchanted()) return NONE;
        CombatRates rates = CombatRates.ZERO;
        double evasion = 0, ammoSupply = 0, grudgeSupply = 0;
        for (var entry : stack.getEnchantments().entrySet()) {
            // Negative levels are clamped to zero and skipped along with zero levels.
            int level = Math.max(0, entry.getIntValue());
            if (level == 0) continue;
            // A holder without a registry key yields no location and is looked up as "unknown",
            // which lands in the generic branch of effectFor.
            var key = entry.getKey().unwrapKey().map(ResourceKey::location).orElse(null);
            Effects effect = effectFor(
                    key == null ? "unknown" : key.getNamespace(),
                    key == null ? "unknown" : key.getPath(),
                    level);
            rates = rates.plus(effect.rates);
            evasion += effect.evasionBonus;
            ammoSupply += effect.ammoSupplyBonus;
            grudgeSupply += effect.grudgeSupplyBonus;
        }
        return new Effects(rates, evasion, ammoSupply, grudgeSupply);
    }

    public static EquipmentStats applyTo(EquipmentStats base, ItemStack stack) {
        // Weapon status comes from the item type, so the same enchantments feed ammo supply on a
        // weapon and grudge supply otherwise.
        return applyModifiers(base, from(stack), supportsWeaponEnchantments(stack));
    }

    /**
     * Treats the modifiers as coming from a weapon, so ammo supply is applied and grudge supply is
     * not.
     */
    static EquipmentStats applyModifiers(EquipmentStats base, Effects modifiers) {
        return applyModifiers(base, modifiers, true);
    }

    /**
     * Example: base evasion -.2 with bonus .5 gives factor .5 and -.1, a bonus of 1 or more turns
     * it into zero, and a positive .1 becomes .15.
     */
    static EquipmentStats applyModifiers(EquipmentStats base, Effects modifiers, boolean weaponEnchantments) {
        // Negative evasion is shrunk by the bonus (not below zero); positive evasion is scaled up.
        double evasionFactor = base.evasionBonus() < 0
                ? Math.max(0, 1 - modifiers.evasionBonus())
                : 1 + modifiers.evasionBonus();
        // Only evasion, the three hit-chance bonuses and the two supply bonuses change. Hit
        // chances are scaled by (1 + rate), so a base of zero stays zero, and a .05 double-hit
        // base with a .5 rate becomes .075.
        return new EquipmentStats(
                base.meleeDamageBonus(), base.lightAttackDamageBonus(), base.lightAttackRangeBonus(),
                base.defenseBonus(), base.accuracyBonus(), base.evasionBonus() * evasionFactor,
                base.antiAirBonus(), base.heavyAttackDamageBonus(), base.torpedoDamageBonus(),
                base.aircraftDamageBonus(), base.antiSubBonus(), base.attackSpeedBonus(), base.movementSpeedBonus(),
                base.criticalChanceBonus() * (1 + modifiers.rates().critical()),
                base.doubleHitChanceBonus() * (1 + modifiers.rates().doubleHit()),
                base.tripleHitChanceBonus() * (1 + modifiers.rates().tripleHit()),
                base.ammoSupplyMultiplierBonus() + (weaponEnchantments ? modifiers.ammoSupplyBonus() : 0),
                base.grudgeSupplyMultiplierBonus() + (!weaponEnchantments ? modifiers.grudgeSupplyBonus() : 0));
    }

    /**
     * Every combat equipment item counts as a weapon, support items count only in the MACHINEGUN,
     * RECON and AMMO roles, and any other item does not.
     */
    static boolean supportsWeaponEnchantments(ItemStack stack) {
        if (stack.getItem() instanceof LegacyCombatEquipmentItem) return true;
        if (!(stack.getItem() instanceof LegacySupportEquipmentItem support)) return false;
        return switch (support.definition().role()) {
            case MACHINEGUN, RECON, AMMO -> true;
            default -> false;
        };
    }

    /**
     * The dedicated cases must stay above the LEGACY_RECOGNIZED check, because their paths are
     * also in that set and would otherwise return NONE. Each dedicated effect is .25 per level.
     */
    static Effects effectFor(String namespace, String path, int level) {
        if (level <= 0) return NONE;
        if ("minecraft".equals(namespace) && "frost_walker".equals(path)) {
            // Frost Walker raises only the first rate component, e.g. level 2 gives .5.
            return new Effects(new CombatRates(.25 * level, 0, 0), 0, 0, 0);
        }
        if ("minecraft".equals(namespace) && ("fire_aspect".equals(path) || "flame".equals(path))) {
            // Fire Aspect and Flame raise the second and third rate components together.
            return new Effects(new CombatRates(0, .25 * level, .25 * level), 0, 0, 0);
        }
        if ("minecraft".equals(namespace) && ("aqua_affinity".equals(path) || "depth_strider".equals(path))) {
            return new Effects(CombatRates.ZERO, .25 * level, 0, 0);
        }
        if ("minecraft".equals(namespace) && "infinity".equals(path)) {
            return new Effects(CombatRates.ZERO, 0, .25 * level, 0);
        }
        if ("minecraft".equals(namespace) && "silk_touch".equals(path)) {
            return new Effects(CombatRates.ZERO, 0, 0, .25 * level);
        }
        if ("minecraft".equals(namespace) && LEGACY_RECOGNIZED.contains(path)) return NONE;

        // Other namespaces, unlisted vanilla paths and the "unknown" fallback get .01 per level on
        // all six values, e.g. level 3 gives .03 each.
        double generic = .01 * level;
        return new Effects(new CombatRates(generic, generic, generic), generic, generic, generic);
    }

    public record Effects(CombatRates rates, double evasionBonus, double ammoSupplyBonus,
            double grudgeSupplyBonus) {
        /**
         * Rejects null rates or any non-finite bonus, so NaN or infinity cannot reach the stat
         * arithmetic.
         */
        public Effects {
            if (rates == null || !Double.isFinite(evasionBonus) || !Double.isFinite(ammoSupplyBonus)
                    || !Double.isFinite(grudgeSupplyBonus)) {
                throw new IllegalArgumentException("invalid enchantment combat effects");
            }
        }

        /**
         * Adds component by component, and the result passes through the same validation.
         */
        public Effects plus(Effects other) {
            return new Effects(rates.plus(other.rates), evasionBonus + other.evasionBonus,
                    ammoSupplyBonus + other.ammoSupplyBonus, grudgeSupplyBonus + other.grudgeSupplyBonus);
        }
    }
}
