package com.brirera.shincolle.network;

import com.brirera.shincolle.client.particle.LightGunEffects;
import com.brirera.shincolle.particle.LightGunBurst;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Shows one light-gun burst on the client. Dimensions and yaw place the custom and double
 * muzzles around the ship; plain muzzles and impacts leave them at zero.
 */
public record LightGunEffectMessage(LightGunBurst.Effect effect, Vec3 origin, Vec3 direction,
        Vec3 dimensions, float yaw) {

    public LightGunEffectMessage(LightGunBurst.Effect effect, Vec3 origin, Vec3 direction) {
        this(effect, origin, direction, Vec3.ZERO, 0.0F);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeEnum(effect);
        buffer.writeVec3(origin);
        buffer.writeVec3(direction);
        buffer.writeVec3(dimensions);
        buffer.writeFloat(yaw);
    }

    public static LightGunEffectMessage decode(FriendlyByteBuf buffer) {
        return new LightGunEffectMessage(buffer.readEnum(LightGunBurst.Effect.class), buffer.readVec3(),
                buffer.readVec3(), buffer.readVec3(), buffer.readFloat());
    }

    void handle(IPayloadContext context) {
        LightGunEffects.show(this);
    }
}
