/*
 * Carries the ship id list from server to client, keeping its order, and gives it to the client
 * collection view.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.CollectionView;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client collection snapshot as an ordered list of ship ids. */
public record CollectionSyncMessage(List<String> ships) {
    public CollectionSyncMessage {
        // copyOf makes the list unmodifiable and throws on a null list or null entry.
        ships = List.copyOf(ships);
    }
    public void encode(FriendlyByteBuf buf) { buf.writeCollection(ships, (b, s) -> b.writeUtf(s)); }
    public static CollectionSyncMessage decode(FriendlyByteBuf buf) {
        // Decoding accepts ids of up to 128 characters each.
        return new CollectionSyncMessage(buf.readList(b -> b.readUtf(128)));
    }
    void handle(IPayloadContext ctx) { CollectionView.accept(this); }
}
