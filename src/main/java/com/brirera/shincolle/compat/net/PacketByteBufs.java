package com.brirera.shincolle.compat.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Centralises the {@link RegistryFriendlyByteBuf} creation that
 * {@link SimpleNetworkWrapper}'s outbound encode path needs. Call sites
 * use the standard {@link FriendlyByteBuf} surface.
 */
public final class PacketByteBufs {

    private PacketByteBufs() {}

    /** New buffer backed by {@code LegacyNbt.registries()}. Caller
     *  writes with the normal {@link net.minecraft.network.FriendlyByteBuf}
     *  API. */
    public static RegistryFriendlyByteBuf create() {
        return RawPayload.buffer();
    }

    /** New empty buffer, readable / writable via the normal
     *  {@link net.minecraft.network.FriendlyByteBuf} API. */
    public static RegistryFriendlyByteBuf empty() {
        // Behaves the same as create(): each call returns a new, separate buffer.
        return RawPayload.buffer();
    }

    /** Copy the readable bytes of a buffer into a fresh buffer the
     *  caller owns. The original's indices are untouched. Used when
     *  fanning out a single payload to many targets
     *  (sendToAll, sendToAllAround). */
    public static RegistryFriendlyByteBuf copy(FriendlyByteBuf src) {
        RegistryFriendlyByteBuf dst = RawPayload.buffer();
        // The copy reads src by absolute index, so its reader index stays put and the same source
        // can be copied once per receiver. For example, with 10 readable bytes, each copy holds
        // those 10 bytes.
        dst.writeBytes(src, src.readerIndex(), src.readableBytes());
        return dst;
    }
}
