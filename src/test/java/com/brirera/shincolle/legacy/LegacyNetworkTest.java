/*
 * Checks the legacy packet channels by capturing what the server writes to a player's connection.
 * An entity sync body is decoded field by field. A range-limited send must reach only a player
 * within range. A message not registered on a channel must be rejected. A raw client request must
 * get an NBT reply on the data channel.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.RawPayload;
import com.brirera.shincolle.compat.net.TargetPoint;
import com.brirera.shincolle.net.Net;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.network.S2CEntitySync;
import com.brirera.shincolle.network.S2CGUIPackets;
import com.brirera.shincolle.proxy.CommonProxy;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.junit.jupiter.api.Test;

/** The four legacy channels and raw named channels. */
class LegacyNetworkTest {

    @Test
    void legacyPacketWrittenOnItsChannel() {
        var player = Net.player("ChanE", 6010);
        // Only bodies on the entity channel are captured while the sync is sent.
        var bodies = Legacy.sent(player, CommonProxy.channelE.getChannel(),
                () -> CommonProxy.channelE.sendTo(new S2CEntitySync(42, new int[] {3, 9}), player));
        var buf = bodies.get(0);
        // The body starts with discriminator 0, then the id 42, the array length 2 and the values
        // 3 and 9.
        assertEquals(0, buf.readByte());
        assertEquals(42, buf.readInt());
        assertEquals(2, buf.readInt());
        assertEquals(3, buf.readInt());
        assertEquals(9, buf.readInt());
    }

    @Test
    void channelRulesRangeAndUnregisteredPacket() {
        var near = Net.player("ChanNear", 6020);
        var far = Net.player("ChanFar", 6100);
        // The point is at x 6020, y 64 in dimension 0 with range 64, so the player at x 6020 is
        // inside and the one at 6100, 80 away, is not.
        var point = new TargetPoint(0, 6020, 64, 0, 64);
        var msg = new S2CGUIPackets(1, new int[] {5});
        assertEquals(1, Legacy.sent(near, CommonProxy.channelG.getChannel(), () -> CommonProxy.channelG.sendToAllAround(msg, point)).size());
        assertEquals(0, Legacy.sent(far, CommonProxy.channelG.getChannel(), () -> CommonProxy.channelG.sendToAllAround(msg, point)).size());
        // The GUI message is not registered on the entity channel, so sending it there must throw.
        assertThrows(IllegalArgumentException.class, () -> CommonProxy.channelE.sendTo(msg, near));
    }

    @Test
    void rawChannelRequestAnswered() {
        var local = Net.local();
        // The open request goes from the client, and one tick lets the server answer on the data
        // channel with a body holding NBT.
        var bodies = Legacy.sent(local, CommanderPanelPackets.DATA, () -> {
            ClientPlayNetworking.send(RawPayload.of(CommanderPanelPackets.OPEN, PacketByteBufs.create()));
            TestHost.tick(1);
        });
        assertEquals(1, bodies.size());
        assertNotNull(bodies.get(0).readNbt());
    }
}
