/*
 * Client-bound start of a laser effect between two entities; the record is handed to
 * ShipLaserParticle on arrival. The constructor rejects null fields and bad heights, and decode
 * calls it, so a malformed packet fails while decoding instead of reaching the particle.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.particle.ShipLaserParticle;
import com.brirera.shincolle.particle.ShipLaser;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Starts a host-attached laser on the client. Host and target are identified by
 * entity id and UUID; the height is limited to 0..8.
 */
public record ShipLaserMessage(ShipLaser.Kind kind, int hostId, UUID hostUuid, int targetId,
        UUID targetUuid, double height) {

    public ShipLaserMessage {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(hostUuid);
        Objects.requireNonNull(targetUuid);
        // isFinite comes first because NaN compares false against both bounds and would otherwise
        // pass; for example, 8.0 is accepted and 8.01 throws.
        if (!Double.isFinite(height) || height < 0.0 || height > 8.0) {
            throw new IllegalArgumentException("Invalid laser height");
        }
    }

    public void encode(FriendlyByteBuf b) {
        // writeEnum sends the ordinal, so both sides need ShipLaser.Kind constants in the same
        // order.
        b.writeEnum(kind);
        b.writeVarInt(hostId);
        b.writeUUID(hostUuid);
        b.writeVarInt(targetId);
        b.writeUUID(targetUuid);
        b.writeDouble(height);
    }

    public static ShipLaserMessage decode(FriendlyByteBuf b) {
        return new ShipLaserMessage(b.readEnum(ShipLaser.Kind.class), b.readVarInt(),
                b.readUUID(), b.readVarInt(), b.readUUID(), b.readDouble());
    }

    void handle(IPayloadContext context) {
        ShipLaserParticle.show(this);
    }
}
