/*
 * Tells the client the marriage count and the ring's present and active flags, passed to
 * MarriageRingView.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.MarriageRingView;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client marriage ring state. */
public record RingStateMessage(int marriages, boolean present, boolean active) {
    public void encode(FriendlyByteBuf buf) {
        // Decode reads the count and then the two flags in this same order.
        buf.writeVarInt(marriages); buf.writeBoolean(present); buf.writeBoolean(active);
    }
    public static RingStateMessage decode(FriendlyByteBuf buf) {
        return new RingStateMessage(buf.readVarInt(), buf.readBoolean(), buf.readBoolean());
    }
    void handle(IPayloadContext ctx) { MarriageRingView.accept(this); }
}
