package com.brirera.shincolle.network;

import com.brirera.shincolle.entity.command.ShipTargetLists;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * "Remove my target list". The server removes that one type from the sending
 * player's lists and re-syncs that player.
 */
public record TargetListEditMessage(String type) {

    /**
     * A type longer than 256 characters throws in encode on the sender. readUtf rejects anything
     * longer on the server.
     */
    private static final int MAX_ID = 256;

    public void encode(FriendlyByteBuf buf) {
        buf.writeUtf(type, MAX_ID);
    }

    public static TargetListEditMessage decode(FriendlyByteBuf buf) {
        return new TargetListEditMessage(buf.readUtf(MAX_ID));
    }

    void handle(IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        if (player == null) {
            return;
        }

        // One person removing their list must not delete anybody else's.
        ShipTargetLists.get(player.server).remove(player.getUUID(), type);
        // The sync runs whether or not the type existed, so the client's list is replaced by the
        // server's either way.
        ShipTargetLists.sync(player);
    }
}
