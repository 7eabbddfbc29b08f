// Stand-in for the game API: the server's packet listener for common packets.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ServerCommonPacketListener extends PacketListener {}
