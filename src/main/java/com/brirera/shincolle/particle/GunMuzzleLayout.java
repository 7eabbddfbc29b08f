/*
 * Chooses which muzzle-flash effects to draw for a named hull and returns one Layout per flash.
 * Each Layout pairs a LightGunBurst effect with a vertical offset and a size vector. Hostile
 * variants scale their custom flashes by a factor derived from scaleLevel, while friendly ones use
 * fixed sizes.
 */
package com.brirera.shincolle.particle;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Muzzle flash layouts per hull name. */
public final class GunMuzzleLayout {
    private GunMuzzleLayout() {}

    public static record Layout(LightGunBurst.Effect effect, double heightOffset, Vec3 dimensions) {}

    public static List<Layout> forHull(String hull, boolean hostile, int scaleLevel) {
        // For hostile hulls the factor is scaleLevel clamped to 0..3 plus one, so scaleLevel 5
        // gives 4. Friendly hulls ignore scaleLevel and use 1.
        double s = hostile ? Math.max(0, Math.min(3, scaleLevel)) + 1.0 : 1.0;
        return switch (hull) {
            case "nagato" -> List.of(custom(0.9 * s, s, 1.1 * s));
            case "yamato" -> hostile
                ? List.of(custom(s, s, 1.6 * s), custom(0.9 * s, 1.2 * s, s),
                    custom(1.1 * s, 1.1 * s, 0.5 * s))
                : List.of(custom(0.9, 1.3, 1.2));
            case "kongou", "hiei", "haruna", "kirishima" -> hostile
                ? List.of(custom(0.9 * s, s, 1.1 * s))
                : List.of(twin(1.0, 0.3));
            // Twin layouts put the width in x and the height offset in heightOffset; these two
            // hulls give the same result whether hostile or not.
            case "battleship_ru" -> List.of(twin(0.7, 0.0));
            case "battleship_hime" -> List.of(twin(1.0, 0.3));
            // Any unlisted hull gets one plain MUZZLE flash with zero offset and zero size.
            default -> List.of(new Layout(LightGunBurst.Effect.MUZZLE, 0.0, Vec3.ZERO));
        };
    }

    private static Layout custom(double x, double y, double z) {
        return new Layout(LightGunBurst.Effect.CUSTOM_MUZZLE, 0.0, new Vec3(x, y, z));
    }

    private static Layout twin(double x, double height) {
        return new Layout(LightGunBurst.Effect.DOUBLE_MUZZLE, height, new Vec3(x, 0.0, 0.0));
    }
}
