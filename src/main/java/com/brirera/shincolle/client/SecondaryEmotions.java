package com.brirera.shincolle.client;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.network.SecondaryEmotionMessage;

import net.minecraft.client.Minecraft;

/** Applies server emotion snapshots to the client copy of a ship. */
public final class SecondaryEmotions {
    private SecondaryEmotions() {}

    /** Does nothing without a client level or when the id is not a loaded ship. */
    public static void apply(SecondaryEmotionMessage message) {
        var level = Minecraft.getInstance().level;
        if (level != null && level.getEntity(message.entityId()) instanceof PlayableShipEntity ship) {
            ship.applyEmotionSnapshot(message.primary(), message.emotion(), message.noFuel(), message.sitting());
        }
    }
}
