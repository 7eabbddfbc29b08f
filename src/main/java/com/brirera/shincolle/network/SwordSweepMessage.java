package com.brirera.shincolle.network;

import com.brirera.shincolle.client.particle.SwordSweepParticle;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Shows one sword sweep of a unit on the client. The unit is resolved on the
 * client from its entity id and UUID.
 */
public record SwordSweepMessage(int entityId, UUID entityUuid, boolean horizontal,
        boolean melee) {

    /**
     * A null UUID is rejected at construction; otherwise writeUUID would fail only at send time.
     */
    public SwordSweepMessage {
        Objects.requireNonNull(entityUuid);
    }

    public void encode(FriendlyByteBuf buffer) {
        // Fields must be written in exactly the order decode reads them. Swapping the two booleans
        // would silently exchange horizontal and melee.
        buffer.writeVarInt(entityId);
        buffer.writeUUID(entityUuid);
        buffer.writeBoolean(horizontal);
        buffer.writeBoolean(melee);
    }

    public static SwordSweepMessage decode(FriendlyByteBuf buffer) {
        return new SwordSweepMessage(buffer.readVarInt(), buffer.readUUID(),
                buffer.readBoolean(), buffer.readBoolean());
    }

    void handle(IPayloadContext context) {
        SwordSweepParticle.show(this);
    }
}
