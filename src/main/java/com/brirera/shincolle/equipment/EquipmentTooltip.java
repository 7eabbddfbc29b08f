/*
 * Appends one coloured, translatable tooltip line per nonzero stat bonus in a fixed order. Each
 * line's key is "tooltip.shincolle.equip." plus a short name, with the signed number as its only
 * argument. raw prints the value with a set number of decimals, and percent scales it by 100
 * first.
 */
package com.brirera.shincolle.equipment;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Formats equipment stat bonuses as tooltip lines. */
public final class EquipmentTooltip {
    private EquipmentTooltip() {}

    public static void append(EquipmentStats s, List<Component> lines) {
        raw(lines, "melee", s.meleeDamageBonus(), 1, ChatFormatting.RED);
        raw(lines, "light", s.lightAttackDamageBonus(), 1, ChatFormatting.RED);
        // When heavy equals light, only the light line appears, and the two lines show separately
        // only when they differ.
        if (s.heavyAttackDamageBonus() != s.lightAttackDamageBonus()) {
            raw(lines, "heavy", s.heavyAttackDamageBonus(), 1, ChatFormatting.RED);
        }
        raw(lines, "torpedo", s.torpedoDamageBonus(), 1, ChatFormatting.GREEN);
        raw(lines, "aircraft", s.aircraftDamageBonus(), 1, ChatFormatting.RED);
        percent(lines, "defense", s.defenseBonus(), ChatFormatting.WHITE);
        raw(lines, "reload", s.attackSpeedBonus(), 2, ChatFormatting.WHITE);
        raw(lines, "move", s.movementSpeedBonus(), 2, ChatFormatting.GRAY);
        raw(lines, "range", s.lightAttackRangeBonus(), 1, ChatFormatting.LIGHT_PURPLE);
        percent(lines, "critical", s.criticalChanceBonus(), ChatFormatting.AQUA);
        percent(lines, "double", s.doubleHitChanceBonus(), ChatFormatting.YELLOW);
        percent(lines, "triple", s.tripleHitChanceBonus(), ChatFormatting.GOLD);
        percent(lines, "accuracy", s.accuracyBonus(), ChatFormatting.RED);
        percent(lines, "dodge", s.evasionBonus(), ChatFormatting.GOLD);
        raw(lines, "antiair", s.antiAirBonus(), 1, ChatFormatting.YELLOW);
        raw(lines, "antisub", s.antiSubBonus(), 1, ChatFormatting.AQUA);
    }

    private static void raw(List<Component> lines, String name, double value, int decimals,
                            ChatFormatting color) {
        // Zero bonuses produce no line, and negative zero also compares equal to zero here.
        if (value == 0D) return;
        lines.add(Component.translatable("tooltip.shincolle.equip." + name,
                String.format(Locale.ROOT, "%+." + decimals + "f", value)).withStyle(color));
    }

    private static void percent(List<Component> lines, String name, double value,
                                ChatFormatting color) {
        if (value == 0D) return;
        lines.add(Component.translatable("tooltip.shincolle.equip." + name,
                String.format(Locale.ROOT, "%+.0f%%", value * 100D)).withStyle(color));
    }
}
