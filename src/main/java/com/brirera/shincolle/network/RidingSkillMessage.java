/*
 * A client request to use a riding skill, or with shipView set to open the ship view, passed on to
 * RidingSkills.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.entity.combat.RidingSkills;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server request to use a riding skill or open the ship view. */
public record RidingSkillMessage(int skill, boolean shipView) {
    /**
     * A named skill value of -1, written like any other skill number.
     */
    public static final int INVENTORY = -1;

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(skill);
        buf.writeBoolean(shipView);
    }

    public static RidingSkillMessage decode(FriendlyByteBuf buf) {
        return new RidingSkillMessage(buf.readVarInt(), buf.readBoolean());
    }

    void handle(IPayloadContext ctx) {
        ServerPlayer sender = (ServerPlayer) ctx.player();
        // A message without a server player is dropped.
        if (sender != null) RidingSkills.handle(sender, this);
    }
}
