package com.brirera.shincolle.network;

import com.brirera.shincolle.client.particle.CruiserSkillParticle;
import com.brirera.shincolle.particle.CruiserSkillVisuals;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Shows one cruiser-skill effect of a Tenryuu or Tatsuta on the client. The host is resolved on
 * the client from its entity id and UUID.
 */
public record CruiserSkillEffectMessage(CruiserSkillVisuals.Effect effect, int hostId, UUID hostUuid,
        Vec3 origin, Vec3 direction) {

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeEnum(effect);
        buffer.writeVarInt(hostId);
        buffer.writeUUID(hostUuid);
        buffer.writeVec3(origin);
        buffer.writeVec3(direction);
    }

    public static CruiserSkillEffectMessage decode(FriendlyByteBuf buffer) {
        return new CruiserSkillEffectMessage(buffer.readEnum(CruiserSkillVisuals.Effect.class),
                buffer.readVarInt(), buffer.readUUID(), buffer.readVec3(), buffer.readVec3());
    }

    void handle(IPayloadContext context) {
        CruiserSkillParticle.show(this);
    }
}
