// Stand-in for the game API: told when a packet was sent.
package net.minecraft.network;

public interface PacketSendListener {
    default void onSuccess() {}
}
