/*
 * Client-bound list of one player's target-list type ids, written as a count followed by each id
 * as a UTF string. It is rebuilt in the same order on decode and passed to ClientTargetList as a
 * whole.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.ClientTargetList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The target-list type ids of a player, handed to
 * {@link com.brirera.shincolle.client.ClientTargetList} on the client.
 */
public record TargetListMessage(List<String> types) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeCollection(types, (out, type) -> out.writeUtf(type));
    }

    public static TargetListMessage decode(FriendlyByteBuf buf) {
        return new TargetListMessage(buf.readCollection(ArrayList::new, in -> in.readUtf()));
    }

    void handle(IPayloadContext context) {
        ClientTargetList.accept(types);
    }
}
