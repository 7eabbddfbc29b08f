/*
 * A server-to-client instruction to show a fleet marker, either on an entity or at a block, which
 * the client turns into a marker particle.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.particle.FleetMarkerParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client fleet marker on an entity or a block. */
public record MarkerMessage(int type, int entityId, BlockPos pos) {
    /**
     * Marker type codes passed through to FleetMarkerParticle.
     */
    public static final int MOVE = 4;
    public static final int ATTACK = 5;
    public static final int GUARD = 6;

    public static MarkerMessage onEntity(int entityId, int type) {
        // The position is still encoded, so BlockPos.ZERO fills the unused field.
        return new MarkerMessage(type, entityId, BlockPos.ZERO);
    }

    public static MarkerMessage atBlock(BlockPos pos, int type) {
        // An entity id of -1 marks a block marker. The handler checks the sign, so any negative id
        // is treated as a block.
        return new MarkerMessage(type, -1, pos);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(type); buf.writeVarInt(entityId); buf.writeBlockPos(pos);
    }
    public static MarkerMessage decode(FriendlyByteBuf buf) {
        return new MarkerMessage(buf.readVarInt(), buf.readVarInt(), buf.readBlockPos());
    }
    void handle(IPayloadContext ctx) {
        if (entityId >= 0) FleetMarkerParticle.markEntity(entityId, type);
        else FleetMarkerParticle.markBlock(pos, type);
    }
}
