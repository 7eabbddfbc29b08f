/*
 * Reads the jump key for a rider only when that rider is the local player; any other rider gives
 * false.
 */
package com.brirera.shincolle.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;

public final class ClientRideInput {
    private ClientRideInput() {}

    public static boolean jumping(Player rider) {
        return rider instanceof LocalPlayer local && local.input.jumping;
    }
}
