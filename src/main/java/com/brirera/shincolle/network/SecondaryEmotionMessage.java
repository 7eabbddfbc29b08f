/*
 * Client-bound snapshot of one entity's emotion state plus fuel and sitting flags. The canonical
 * constructor checks the ranges, and the handler passes the whole record to SecondaryEmotions.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.SecondaryEmotions;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SecondaryEmotionMessage(int entityId, int primary, int emotion,
        boolean noFuel, boolean sitting) {

    public SecondaryEmotionMessage {
        // Only primary 0..9 and emotion 0 or 4 pass. Decode goes through this constructor, so a
        // bad byte such as 12 read by readUnsignedByte throws before any client state is touched.
        if (entityId < 0 || primary < 0 || primary > 9 || emotion != 0 && emotion != 4) {
            throw new IllegalArgumentException("Invalid emotion snapshot");
        }
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeByte(primary);
        buffer.writeByte(emotion);
        buffer.writeBoolean(noFuel);
        buffer.writeBoolean(sitting);
    }

    public static SecondaryEmotionMessage decode(FriendlyByteBuf buffer) {
        return new SecondaryEmotionMessage(buffer.readVarInt(), buffer.readUnsignedByte(),
                buffer.readUnsignedByte(), buffer.readBoolean(), buffer.readBoolean());
    }

    void handle(IPayloadContext context) {
        SecondaryEmotions.apply(this);
    }
}
