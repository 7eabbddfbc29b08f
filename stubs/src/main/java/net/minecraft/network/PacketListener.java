// Stand-in for the game API: the receiving side of packets.
package net.minecraft.network;

public interface PacketListener {}
