/*
 * Uses a training book on a ship. Below the level cap (150 if married, otherwise 100) the ship
 * gains 5 to 10 levels and one book is spent, except for instant-build players.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TrainingBookTransaction {
    public static final int MINIMUM_LEVEL_GAIN = 5;
    public static final int MAXIMUM_LEVEL_GAIN = 10;

    private TrainingBookTransaction() {
    }

    public static Result train(PlayableShipEntity ship, Player player, ItemStack book) {
        int cap = ship.isMarried() ? 150 : 100;
        if (ship.getShipLevel() >= cap) return Result.LEVEL_CAP;
        // nextInt(10 - 5 + 1) yields 0 to 5, so levels run from 5 to 10 inclusive.
        int levels = MINIMUM_LEVEL_GAIN + ship.getRandom().nextInt(MAXIMUM_LEVEL_GAIN
                - MINIMUM_LEVEL_GAIN + 1);
        ship.trainLevels(levels);
        if (!player.getAbilities().instabuild) book.shrink(1);
        return Result.SUCCESS;
    }

    public enum Result { SUCCESS, LEVEL_CAP }
}
