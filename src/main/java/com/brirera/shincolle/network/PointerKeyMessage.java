/*
 * Sends a pointer key action code and a fleet number to the server, which passes them to
 * PointerCommands.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.entity.command.PointerCommands;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PointerKeyMessage(int action, int fleet) {
    /**
     * Action codes that PointerCommands.handleKey receives in the action field.
     */
    public static final int TOGGLE_CARESS = 0;
    public static final int SELECT_FLEET = 1;

    public void encode(FriendlyByteBuf buf) { buf.writeVarInt(action); buf.writeVarInt(fleet); }
    public static PointerKeyMessage decode(FriendlyByteBuf buf) {
        return new PointerKeyMessage(buf.readVarInt(), buf.readVarInt());
    }
    void handle(IPayloadContext ctx) {
        ServerPlayer player = (ServerPlayer) ctx.player();
        // A message without a server player is dropped.
        if (player != null) PointerCommands.handleKey(player, this);
    }
}
