/*
 * Copies a small unit's minor state values from server to client and writes them onto the matching
 * entity there. The wire form is the entity id, a count, then that many ints. On the client, the
 * handler looks the entity up by id and copies each value in order onto its minor state slot.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.compat.net.IMessage;
import com.brirera.shincolle.compat.net.IMessageHandler;
import com.brirera.shincolle.compat.net.MessageContext;
import com.brirera.shincolle.entity.BasicEntityShipSmall;

import io.netty.buffer.ByteBuf;
import net.minecraft.client.Minecraft;

/**
 * Server to client: the minor states of a small unit, which live outside its synced data.
 */
public class S2CEntitySync implements IMessage {

    private int entityId;
    /**
     * Starts empty, so a message built with the no-arg constructor still encodes as the id plus a
     * zero count.
     */
    private int[] states = new int[0];

    public S2CEntitySync() {}

    public S2CEntitySync(int entityId, int[] states) {
        this.entityId = entityId;
        this.states = states;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        entityId = buf.readInt();
        states = new int[buf.readInt()];
        for (int i = 0; i < states.length; i++) states[i] = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeInt(states.length);
        for (int s : states) buf.writeInt(s);
    }

    public static class Handler implements IMessageHandler<S2CEntitySync, IMessage> {
        @Override
        public IMessage onMessage(S2CEntitySync msg, MessageContext ctx) {
            ctx.schedule(() -> {
                var level = Minecraft.getInstance().level;
                // If no level is loaded, the id is unknown, or the entity is another type, the
                // values are dropped. Value i goes to minor state i, so {3, 0, 7} sets states 0, 1
                // and 2 to 3, 0 and 7.
                if (level != null && level.getEntity(msg.entityId) instanceof BasicEntityShipSmall unit)
                    for (int i = 0; i < msg.states.length; i++) unit.setStateMinor(i, msg.states[i]);
            });
            return null;
        }
    }
}
