/*
 * Handles a player caressing a ship, on the server. caress takes the owner path only when the
 * player owns the ship and it has grudge; every other case takes the stranger path. Each path
 * needs a random roll and an expired emote cooldown before reactNormal or reactStranger runs.
 * Those methods work out the touched body part, then choose an emote, expression, morale change
 * and sometimes a push or a strike. Body parts come from a hit height, as a percent of ship
 * height, that is mapped to a band, combined with the side the touch comes from; damageBodyPart
 * reuses the same mapping for damage.
 */
package com.brirera.shincolle.entity.interaction;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.particle.ShipEmotion;
import com.brirera.shincolle.sound.ShipVoices;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * 抚摸逻辑。
 *
 * <p>{@link #caress} 是服务端的分流：属主且有怨气走正常抚摸（1/7 概率触发反应），否则对待陌生人（1/9 概率触发反应）。
 * {@link #bodyPart} 用玩家视线高度和相对朝向算出被摸的部位（11 个部位），{@link #randomSensitiveBody} 抽敏感部位。
 */
public final class ShipCaress {

    public static final int BASE_MORALE = 20;

    // body part ids
    public static final int U_BELLY = 0;
    public static final int CHEST = 1;
    public static final int BUTT = 2;
    public static final int NECK = 3;
    public static final int FACE = 4;
    public static final int BACK = 5;
    public static final int BELLY = 6;
    public static final int TOP = 7;
    public static final int HEAD = 8;
    public static final int LEG = 9;
    public static final int ARM = 10;

    /* height thresholds (percent of body height) for standing and sitting */
    private static final int[] STAND = {92, 78, 73, 58, 47, 37};
    /**
     * Both tables run from high to low and are scanned in order. The first threshold strictly
     * exceeded gives band 0..5, and a height at or under the last one falls to LEG_BAND. Keep six
     * entries so they match the switch in bodyPart.
     */
    private static final int[] SIT = {64, 49, 44, 29, 23, 12};
    private static final int LEG_BAND = 6; // band index that resolves to the leg

    private ShipCaress() {}

    /* ---------------- server entry ---------------- */

    /**
     * Caress by {@code player}.
     *
     * <ul>
     *   <li>owner with {@code grudge > 0} - normal caress: morale gain, 1/7 reaction</li>
     *   <li>otherwise - stranger reaction: 1/9 reaction</li>
     * </ul>
     */
    public static void caress(PlayableShipEntity ship, Player player) {
        // A ship with no owner UUID compares unequal, so it always gets the stranger path.
        boolean isOwner = player.getUUID().equals(ship.getOwnerUUID());
        RandomSource rng = ship.getRandom();
        // An owner whose grudge is 0 or less drops into the else-if below and is treated like a
        // stranger.
        if (isOwner && ship.getGrudge() > 0) {
            // The cap is checked before the gain, so one gain can push morale past 6630.
            if (ship.getMorale() < 6630) {
                ship.addMorale(ShipRuntimeConfig.caressMorale());
            }
            // The roll happens before the cooldown check. The cooldown is reset to 50 only when a
            // reaction actually fires; strangers get 60.
            if (rng.nextInt(7) == 0 && ship.emoteCooldown() <= 0) {
                ship.setEmoteCooldown(50);
                reactNormal(ship, player, rng);
            }
        } else if (rng.nextInt(9) == 0 && ship.emoteCooldown() <= 0) {
            ship.setEmoteCooldown(60);
            reactStranger(ship, player, rng);
        }
    }

    /* ---------------- body part ---------------- */

    /** Body part by hit height and facing. */
    public static int bodyPart(PlayableShipEntity ship, Player player) {
        // A ship ordered to wait counts as sitting and uses the SIT thresholds.
        return bodyPart(ship.isOrderedToWait(), hitHeight(ship, player), side(ship, player));
    }

    /**
     * Body part hit by damage coming from {@code directSource}; with no source the height and
     * relative yaw are both 0.
     */
    public static int damageBodyPart(PlayableShipEntity ship, Entity directSource) {
        int height = 0;
        int yaw = 0;
        if (directSource != null) {
            // This is ship yaw minus source yaw, the reverse of the player case, and it is
            // truncated toward zero and wrapped into 0..359. Example: ship 10, source 300 gives
            // -290, plus 360 is 70, which is LEFT.
            yaw = (int) ((ship.getYRot() % 360F - directSource.getYRot() % 360F) % 360F);
            if (yaw < 0) {
                yaw += 360;
            }
            // Sources 0.1 or less tall keep height 0, which falls in the leg band.
            if (directSource.getBbHeight() > 0.1F) {
                float slope = (float) Math.tan(directSource.getXRot() * Mth.DEG_TO_RAD);
                // A slope past ±30 means a pitch of almost straight down or up. -10 exceeds no
                // threshold and gives LEG; 110 exceeds the first one and gives TOP.
                if (slope > 30F) {
                    height = -10;
                } else if (slope < -30F) {
                    height = 110;
                } else {
                    float dH = Math.max(0F, directSource.distanceTo(ship)
                            - ship.getBbWidth() * 0.5F);
                    float y = (float) (directSource.getEyeY() - ship.getY()) - slope * dH;
                    // Example: y = 1.2 on a ship 1.6 tall gives 75. The int cast truncates
                    // toward zero, and the result may fall below 0 or above 100.
                    height = (int) (y / ship.getBbHeight() * 100F);
                }
            }
        }
        return bodyPart(ship.isOrderedToWait(), height, side(yaw));
    }

    /**
     * Example: a standing hit at 60 first exceeds 58, giving band 3: CHEST from the front, BACK
     * from behind, ARM from either side. A sitting hit at 60 first exceeds 49, giving band 1: FACE
     * or HEAD.
     */
    private static int bodyPart(boolean sit, int hitHeight, Side side) {
        int band = LEG_BAND;
        var thresholds = sit ? SIT : STAND;
        for (int i = 0; i < thresholds.length; i++) {
            if (hitHeight > thresholds[i]) {
                band = i;
                break;
            }
        }
        return switch (band) {
            case 0 -> TOP;
            case 1 -> side == Side.FRONT ? FACE : HEAD;
            case 2 -> NECK;
            case 3 -> side == Side.FRONT ? CHEST : side == Side.BACK ? BACK : ARM;
            case 4 -> side == Side.FRONT ? BELLY : side == Side.BACK ? BUTT : ARM;
            // LEFT and RIGHT count as non-front here, so they resolve to BUTT.
            case 5 -> side == Side.FRONT ? U_BELLY : BUTT;
            default -> LEG;
        };
    }

    private enum Side {
        FRONT, BACK, LEFT, RIGHT
    }

    /**
     * Height on the ship (percent of its body height) that the player's line of sight reaches.
     */
    public static int hitHeight(PlayableShipEntity ship, Player player) {
        // look pitch over the horizontal distance to the ship's near side (never below 0)
        float slope = (float) Math.tan(player.getXRot() * Mth.DEG_TO_RAD);
        if (slope > 30F) {
            return -10;
        } else if (slope < -30F) {
            return 110;
        }
        // Example: eye 1.62 above the ship's feet, slope 0.5, distance 2, width 0.6 gives dH 1.7
        // and y 0.77. On a 1.6-tall ship that is 48, which is BELLY from the front when standing.
        float dH = Math.max(0F, player.distanceTo(ship) - ship.getBbWidth() * 0.5F);
        float y = (float) (player.getEyeY() - ship.getY()) - slope * dH;
        return (int) (y / ship.getBbHeight() * 100F);
    }

    private static Side side(PlayableShipEntity ship, Player player) {
        // relative yaw normalized to 0..359
        int yaw = (int) ((player.getYHeadRot() % 360F - ship.yBodyRot % 360F) % 360F);
        if (yaw < 0) {
            yaw += 360;
        }
        return side(yaw);
    }

    private static Side side(int yaw) {
        // Windows: RIGHT is 250..289, FRONT is 110..249 and LEFT is 70..109. Everything else
        // (0..69 and 290..359) is BACK.
        if (yaw >= 250 && yaw < 290) {
            return Side.RIGHT;
        } else if (yaw >= 110 && yaw < 250) {
            return Side.FRONT;
        } else if (yaw >= 70 && yaw < 110) {
            return Side.LEFT;
        }
        return Side.BACK;
    }

    /* ---------------- sensitive body ---------------- */

    /** Random sensitive body part: lower belly, chest, or one of the other spots. */
    public static int randomSensitiveBody(RandomSource rng) {
        int roll = rng.nextInt(100);
        // Rolls 81..99 give U_BELLY, 66..80 give CHEST, and 0..65 draw an id from 3..10. After the
        // remaps, the possible results are U_BELLY, CHEST, NECK, FACE, BELLY, TOP and LEG.
        int body = roll > 80 ? U_BELLY : roll > 65 ? CHEST : 3 + rng.nextInt(8);
        // remaps
        if (body == HEAD || body == BACK) {
            body = U_BELLY;
        }
        if (body == ARM || body == BUTT) {
            body = CHEST;
        }
        return body;
    }

    /* ---------------- reactions (server) ---------------- */

    private static boolean intimate(int body) {
        return body == U_BELLY || body == BUTT || body == CHEST || body == FACE;
    }

    private static void emote(PlayableShipEntity ship, int legacyId) {
        ship.showEmote(ShipEmotion.legacy(legacyId));
    }

    /** owner caress, grudge available. */
    static void reactNormal(PlayableShipEntity ship, Player player, RandomSource rng) {
        int morale = ship.getMorale();
        int body = bodyPart(ship, player);
        // Truncated to int. Example: a caress morale of 10 gives 25, so a sensitive touch adds
        // 25..50 when HAPPY or NORMAL, 75..100 when EXCITED, and takes 250..375 away when
        // EXHAUSTED.
        int ctc = (int) (ShipRuntimeConfig.caressMorale() * 2.5F);
        boolean sensitive = body == ship.sensitiveBody();
        boolean married = ship.isMarried();

        // morale already includes the gain that caress may have added just before this call.
        switch (ShipMorale.state(morale)) {
            case EXCITED -> {
                if (sensitive) {
                    ship.startExpression(ShipExpressionState.SHY);
                    emote(ship, rng.nextInt(2) == 0 ? 31 : 10);
                    if (morale < 7650) {
                        ship.addMorale(ctc * 3 + rng.nextInt(ctc + 1));
                    }
                } else if (intimate(body)) {
                    emote(ship, married ? 15 : 1);
                } else {
                    emote(ship, rng.nextInt(2) == 0 ? 1 : 7);
                }
            }
            case HAPPY -> {
                ship.startExpression(ShipExpressionState.SHY);
                if (sensitive) {
                    emote(ship, married && rng.nextInt(2) == 0 ? 31 : 10);
                    ship.addMorale(ctc + rng.nextInt(ctc + 1));
                } else if (intimate(body)) {
                    emote(ship, married ? 1 : 16);
                } else {
                    emote(ship, rng.nextInt(2) == 0 ? 1 : 7);
                }
            }
            case NORMAL -> {
                if (sensitive) {
                    ship.startExpression(ShipExpressionState.SHY);
                    emote(ship, married ? 19 : 18);
                    ship.addMorale(ctc + rng.nextInt(ctc + 1));
                    if (rng.nextInt(6) == 0) {
                        push(ship, player);
                    }
                } else if (intimate(body)) {
                    emote(ship, married ? 1 : 27);
                    if (rng.nextInt(8) == 0) {
                        push(ship, player);
                    }
                } else {
                    // Rolls 0, 2 and 5 all fall to the default, so emote 29 comes up 3 times in 7.
                    emote(ship, switch (rng.nextInt(7)) {
                        case 1 -> 30;
                        case 3 -> 7;
                        case 4 -> 26;
                        case 6 -> 11;
                        default -> 29;
                    });
                }
            }
            case TIRED -> {
                if (sensitive) {
                    ship.startExpression(ShipExpressionState.SHY);
                    emote(ship, 32);
                    ship.addMorale(rng.nextInt(ctc + 1));
                    // Only if the push roll fails does the strike roll happen, so a strike here
                    // comes up 1 time in 16.
                    if (rng.nextInt(2) == 0) {
                        push(ship, player);
                    } else if (rng.nextInt(8) == 0) {
                        strike(ship, player, rng);
                    }
                } else if (intimate(body)) {
                    emote(ship, 32);
                    if (rng.nextInt(4) == 0) {
                        push(ship, player);
                    }
                } else {
                    emote(ship, switch (rng.nextInt(5)) {
                        case 1 -> 30;
                        case 2 -> 2;
                        case 4 -> 3;
                        default -> 0;
                    });
                }
            }
            case EXHAUSTED -> {
                if (sensitive) {
                    ship.startExpression(ShipExpressionState.SHY);
                    emote(ship, 6);
                    ship.addMorale(-(ctc * 10 + rng.nextInt(ctc * 5 + 1)));
                    // An exhausted ship touched on its sensitive part always pushes, and may
                    // strike as well.
                    push(ship, player);
                    if (rng.nextInt(3) == 0) {
                        strike(ship, player, rng);
                    }
                } else if (intimate(body)) {
                    emote(ship, rng.nextInt(3) == 0 ? 6 : 32);
                    if (rng.nextInt(2) == 0) {
                        push(ship, player);
                    } else if (rng.nextInt(5) == 0) {
                        strike(ship, player, rng);
                    }
                } else {
                    emote(ship, switch (rng.nextInt(5)) {
                        case 1 -> 8;
                        case 2 -> 2;
                        case 3 -> 20;
                        case 4 -> 5;
                        default -> 34;
                    });
                }
            }
        }
    }

    /** stranger reaction. */
    static void reactStranger(PlayableShipEntity ship, Player player, RandomSource rng) {
        int body = bodyPart(ship, player);
        if (body == ship.sensitiveBody()) {
            ship.startExpression(ShipExpressionState.ANGRY);
            emote(ship, rng.nextInt(2) == 0 ? 6 : 22);
            // A sensitive touch from a stranger pushes half the time, and otherwise strikes 1 time
            // in 8.
            if (rng.nextInt(2) == 0) {
                push(ship, player);
            } else if (rng.nextInt(4) == 0) {
                strike(ship, player, rng);
            }
        } else if (intimate(body)) {
            ship.startExpression(ShipExpressionState.STARE);
            emote(ship, rng.nextInt(2) == 0 ? 6 : 5);
            if (rng.nextInt(4) == 0) {
                push(ship, player);
            } else if (rng.nextInt(8) == 0) {
                strike(ship, player, rng);
            }
        } else {
            ship.startExpression(ShipExpressionState.STARE);
            emote(ship, switch (rng.nextInt(7)) {
                case 1 -> 9;
                case 2 -> 2;
                case 3 -> 20;
                case 4 -> 8;
                case 5 -> 0;
                default -> 34;
            });
        }
    }

    static void push(PlayableShipEntity ship, Player player) {
        ShipVoices.play(ship, 5);
        ship.swing(InteractionHand.MAIN_HAND);
        float yaw = ship.getYRot() * Mth.DEG_TO_RAD;
        // (-sin, cos) of the ship's yaw points along its facing, so the player is knocked 0.5
        // forward and 0.5 up. hurtMarked makes the server send the new velocity to that player.
        player.push(-Mth.sin(yaw) * 0.5F, 0.5D, Mth.cos(yaw) * 0.5F);
        player.hurtMarked = true;
    }

    static void strike(PlayableShipEntity ship, Player player, RandomSource rng) {
        // Each of the three attacks is equally likely.
        switch (rng.nextInt(3)) {
            case 0 -> ship.fireLightAttack(player);
            case 1 -> ship.fireSpecialAttack(AttackType.HEAVY_SHELL, player);
            default -> ship.doHurtTarget(player);
        }
    }
}
