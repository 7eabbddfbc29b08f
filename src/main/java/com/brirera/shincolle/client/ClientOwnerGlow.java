/*
 * Tells whether an owner UUID is the local player's, giving false when either the owner or the
 * player is absent.
 */
package com.brirera.shincolle.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class ClientOwnerGlow {
    private ClientOwnerGlow() {}

    public static boolean isLocalOwner(UUID owner) {
        LocalPlayer player = Minecraft.getInstance().player;
        return owner != null && player != null && owner.equals(player.getUUID());
    }
}
