package com.brirera.shincolle.entity.interaction;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.particle.LegacyEmoteChoice;
import com.brirera.shincolle.particle.ShipEmotion;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;

/**
 * 服务端的表情反应：闲置、攻击、受伤、燃料、喂食、弹药和烹饪各一个触发点，都只在服务端执行，
 * 大多受表情冷却限制。
 */
public final class ShipEmoteReactions {

    private ShipEmoteReactions() {}

    /** 闲置表情，每 256 t (~12.8 s) 最多一次，1/3 概率。 */
    public static void idle(PlayableShipEntity ship) {
        if (!(ship.level() instanceof ServerLevel) || !ship.isAlive()
                || ship.tickCount <= 0 || (ship.tickCount & 0xFF) != 0) {
            return;
        }
        // ships without fuel stay quiet; enemies are exempt from the fuel check
        if (!(ship instanceof Enemy) && ship.hasNoFuel()) {
            return;
        }
        if (ship.getRandom().nextInt(3) == 0 && ship.emoteCooldown() <= 0) {
            ship.setEmoteCooldown(20);
            ship.showEmote(LegacyEmoteChoice.idle(ship instanceof Enemy, ship.moraleState(),
                    ship.isMarried(), ship.getRandom()::nextInt));
        }
    }

    /** Attack emote: 1/7 for hostile ships, 1/6 otherwise. */
    public static void attack(PlayableShipEntity ship) {
        if (!(ship.level() instanceof ServerLevel)) {
            return;
        }
        boolean hostile = ship instanceof Enemy;
        // The chance roll comes before the cooldown check, so the random source advances even
        // while the cooldown is running.
        if (ship.getRandom().nextInt(hostile ? 7 : 6) != 0 || ship.emoteCooldown() > 0) {
            return;
        }
        ship.setEmoteCooldown(60);
        if (!hostile && ship.moraleState() == ShipMorale.State.EXCITED) {
            ship.startExpression(ShipExpressionState.HAPPY);
        }
        ship.showEmote(LegacyEmoteChoice.attack(hostile, ship.moraleState(), ship.getRandom()::nextInt));
    }

    /**
     * Damage emote, 1/5 chance. Hostile ships react while their cooldown is 0 or less, others
     * while it is 10 or less. Non-hostile ships pick the reaction by the body part hit.
     *
     * @param directSource the entity that directly caused the damage, may be null
     */
    public static void damaged(PlayableShipEntity ship, Entity directSource) {
        if (!(ship.level() instanceof ServerLevel) || ship.getRandom().nextInt(5) != 0) {
            return;
        }
        boolean hostile = ship instanceof Enemy;
        // Non-hostile ships may react with up to 10 still on the cooldown, so a hit can cut a
        // previous emote's quiet time short.
        if (ship.emoteCooldown() > (hostile ? 0 : 10)) {
            return;
        }
        ship.setEmoteCooldown(40);
        // Hostile ships skip the body-part calculation. They pass -1 as the sensitive part, which
        // matches no body id (0..10).
        int body = hostile ? ShipCaress.U_BELLY : ShipCaress.damageBodyPart(ship, directSource);
        ship.showEmote(LegacyEmoteChoice.damaged(hostile, ship.moraleState(), body,
                hostile ? -1 : ship.sensitiveBody(), ship.getRandom()::nextInt));
    }

    /** Fuel emote, non-hostile ships only; cooldown 20 t when empty, 40 t otherwise. */
    public static void fuel(PlayableShipEntity ship, boolean empty) {
        if (ship.level() instanceof ServerLevel && !(ship instanceof Enemy)
                && ship.emoteCooldown() <= 0) {
            ship.setEmoteCooldown(empty ? 20 : 40);
            ship.showEmote(LegacyEmoteChoice.fuel(empty, ship.getRandom()::nextInt));
        }
    }

    /** Feed emote; cooldown 40 t both ways. */
    public static void feed(PlayableShipEntity ship, boolean passed) {
        if (ship.level() instanceof ServerLevel && ship.emoteCooldown() <= 0) {
            ship.setEmoteCooldown(40);
            ship.showEmote(LegacyEmoteChoice.feed(passed, ship.getRandom()::nextInt));
        }
    }

    /** Ammunition emote; cooldown 40 t when supplied, 20 t otherwise. */
    public static void ammunition(PlayableShipEntity ship, boolean passed) {
        if (ship.level() instanceof ServerLevel && ship.emoteCooldown() <= 0) {
            ship.setEmoteCooldown(passed ? 40 : 20);
            ship.showEmote(LegacyEmoteChoice.ammunition(passed, ship.getRandom()::nextInt));
        }
    }

    /** Cooking emote: {@code true} = the cook failed (shock emote). */
    public static void cooking(PlayableShipEntity ship, boolean failed) {
        if (!(ship.level() instanceof ServerLevel)) {
            return;
        }
        // Cooking neither checks nor sets the emote cooldown. A failed cook always shows shock.
        if (failed) {
            ship.showEmote(LegacyEmoteChoice.shock(ship instanceof Enemy, ship.getRandom()::nextInt));
        } else if (ship.getRandom().nextInt(7) == 0) {
            ship.showEmote(ShipEmotion.legacy(switch (ship.getRandom().nextInt(5)) {
                // Roll 0 falls to the default and gives 0, so each outcome has a 1/5 chance.
                case 1 -> 1;
                case 2 -> 7;
                case 3 -> 16;
                case 4 -> 30;
                default -> 0;
            }));
        }
    }
}
