// Stand-in for the NeoForge API: what a payload handler knows: the receiving side's player and the direction.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sender; on the client the local player. */
    Player player();

    PacketFlow flow();

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);
}
