/*
 * Tells the client that an entity reacts, and shows the matching emotion particle on that entity.
 * The body is five bytes: the entity id as an int and the legacy emotion id as one byte.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.compat.net.IMessage;
import com.brirera.shincolle.compat.net.IMessageHandler;
import com.brirera.shincolle.compat.net.MessageContext;
import com.brirera.shincolle.particle.EmotionParticleOptions;
import com.brirera.shincolle.particle.ShipEmotion;

import io.netty.buffer.ByteBuf;
import net.minecraft.client.Minecraft;

/**
 * Server to client: an entity reacts with a legacy emotion id, shown as the emotion particle
 * above it.
 */
public class S2CReactPackets implements IMessage {

    private int entityId;
    private byte emotion;

    public S2CReactPackets() {}

    public S2CReactPackets(int entityId, byte emotion) {
        this.entityId = entityId;
        this.emotion = emotion;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        entityId = buf.readInt();
        // readByte returns a signed value, so ids above 127 arrive negative, and
        // ShipEmotion.legacy receives that signed value.
        emotion = buf.readByte();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeByte(emotion);
    }

    public static class Handler implements IMessageHandler<S2CReactPackets, IMessage> {
        @Override
        public IMessage onMessage(S2CReactPackets msg, MessageContext ctx) {
            ctx.schedule(() -> {
                var level = Minecraft.getInstance().level;
                // If there is no level, or no entity with that id on this client, nothing is
                // shown.
                var e = level == null ? null : level.getEntity(msg.entityId);
                // The particle starts at the entity's position with zero motion. Its options take
                // the entity itself and its hitbox height.
                if (e != null) level.addParticle(EmotionParticleOptions.attached(ShipEmotion.legacy(msg.emotion), e,
                        e.getBbHeight(), 2), e.getX(), e.getY(), e.getZ(), 0, 0, 0);
            });
            return null;
        }
    }
}
