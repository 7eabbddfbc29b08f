package com.brirera.shincolle.compat.net;

import com.brirera.shincolle.compat.LegacyNbt;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Fabric {@link CustomPacketPayload} that carries a packet body verbatim.
 * Used by {@link SimpleNetworkWrapper} to put its
 * {@code (channel + 1-byte id + body)} packet shape onto Fabric's typed
 * payload registry.
 *
 * <p>Each channel {@link Identifier} maps to one
 * {@link CustomPacketPayload.Type}, lazily created on first use.
 *
 * <p>Codecs do a byte-passthrough of the whole body.
 */
public record RawPayload(CustomPacketPayload.Type<RawPayload> payloadType, byte[] data) implements CustomPacketPayload {

    /** Server → client payload size limit. */
    private static final int MAX_S2C = 8 * 1024 * 1024;
    /** Client → server payload size limit. */
    private static final int MAX_C2S = 1024 * 1024;

    /**
     * Holds one Type per channel. Together with the synchronized type(), this ensures the payload
     * registry sees each channel only once.
     */
    private static final Map<Identifier, Type<RawPayload>> TYPES = new ConcurrentHashMap<>();

    /** Resolve (lazily registering) the typed payload for a channel.
     *  Both directions are registered as large payloads. Returns the same
     *  {@link Type} instance for repeated channels. */
    public static synchronized Type<RawPayload> type(Identifier channel) {
        // Check and insert run under the class lock, so two threads asking for a new channel
        // cannot both register it.
        Type<RawPayload> existing = TYPES.get(channel);
        if (existing != null) return existing;
        Type<RawPayload> t = new Type<>(channel);
        StreamCodec<RegistryFriendlyByteBuf, RawPayload> codec = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> {
                    // The body is everything left in the buffer and carries no length prefix. It
                    // only works because the payload is the sole content of its packet.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.readBytes(data);
                    return new RawPayload(t, data);
                });
        // Size caps are 8 × 1024 × 1024 = 8,388,608 bytes server → client and 1,048,576 bytes
        // client → server.
        PayloadTypeRegistry.clientboundPlay().registerLarge(t, codec, MAX_S2C);
        PayloadTypeRegistry.serverboundPlay().registerLarge(t, codec, MAX_C2S);
        // The channel is cached only after both registrations succeed. If one throws, the next
        // call retries from scratch.
        TYPES.put(channel, t);
        return t;
    }

    /** Wrap a {@link FriendlyByteBuf} into a payload. The buffer's
     *  current reader index is treated as the start of the body; its
     *  full readable range is copied without moving the reader index. */
    public static RawPayload of(Identifier channel, FriendlyByteBuf buf) {
        byte[] data = new byte[buf.readableBytes()];
        // Absolute-index copy: the reader index is unchanged, and later writes to buf do not
        // affect this payload.
        buf.getBytes(buf.readerIndex(), data);
        return new RawPayload(type(channel), data);
    }

    /** Allocate a fresh {@link RegistryFriendlyByteBuf} for encoding
     *  outbound packet bodies. */
    public static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), LegacyNbt.registries());
    }

    /** Materialise a {@link RegistryFriendlyByteBuf} from the bytes this
     *  payload carries, falling back to {@code LegacyNbt.registries()}
     *  when no registry access is given. The buffer's reader index
     *  starts at zero. */
    public RegistryFriendlyByteBuf read(RegistryAccess registries) {
        return new RegistryFriendlyByteBuf(
                Unpooled.wrappedBuffer(data),
                registries != null ? registries : LegacyNbt.registries());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return payloadType;
    }
}
