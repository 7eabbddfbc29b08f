/*
 * Sends the progress fields of an open legacy container to the client as 32-bit ints and applies
 * them to the player's menu there. The encoding is the container id, a field count, then each
 * field. The client handler applies field i through updateProgressBar(i, value).
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.compat.LegacyContainer;
import com.brirera.shincolle.compat.net.IMessage;
import com.brirera.shincolle.compat.net.IMessageHandler;
import com.brirera.shincolle.compat.net.MessageContext;

import io.netty.buffer.ByteBuf;
import net.minecraft.client.Minecraft;

/**
 * Server to client: the progress fields of an open legacy container as full ints (the vanilla
 * container data packet carries shorts).
 */
public class S2CGUIPackets implements IMessage {

    private int containerId;
    private int[] fields = new int[0];

    public S2CGUIPackets() {}

    public S2CGUIPackets(int containerId, int[] fields) {
        this.containerId = containerId;
        this.fields = fields;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        containerId = buf.readInt();
        // The count written by toBytes sizes the array, and the fields are read back in the order
        // they were written. Three fields make a 20-byte body: the id, the count and three ints.
        fields = new int[buf.readInt()];
        for (int i = 0; i < fields.length; i++) fields[i] = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(containerId);
        buf.writeInt(fields.length);
        for (int f : fields) buf.writeInt(f);
    }

    public static class Handler implements IMessageHandler<S2CGUIPackets, IMessage> {
        @Override
        public IMessage onMessage(S2CGUIPackets msg, MessageContext ctx) {
            ctx.schedule(() -> {
                var player = Minecraft.getInstance().player;
                // The container id must match the menu open right now, so values sent for a menu
                // the player has since closed or replaced are ignored.
                if (player != null && player.containerMenu instanceof LegacyContainer menu && menu.containerId == msg.containerId)
                    for (int i = 0; i < msg.fields.length; i++) menu.updateProgressBar(i, msg.fields[i]);
            });
            return null;
        }
    }
}
