/*
 * Applies a collection sync by replacing the local player's discovered ships in the admiral data,
 * then refreshes an open admiral desk. With no player the data step is skipped, but the desk is
 * still refreshed.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.screen.AdmiralDeskScreen;
import com.brirera.shincolle.network.CollectionSyncMessage;
import com.brirera.shincolle.player.AdmiralCapabilities;

import net.minecraft.client.Minecraft;

public final class CollectionView {
    private CollectionView() {
    }

    public static void accept(CollectionSyncMessage message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            AdmiralCapabilities.get(minecraft.player).ifPresent(data -> data.replaceDiscoveredShips(message.ships()));
        }
        if (minecraft.screen instanceof AdmiralDeskScreen desk) desk.refreshCollection();
    }
}
