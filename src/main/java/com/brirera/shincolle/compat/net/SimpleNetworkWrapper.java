package com.brirera.shincolle.compat.net;

import com.brirera.shincolle.compat.LegacyDim;
import com.brirera.shincolle.compat.ServerHolder;
import com.brirera.shincolle.compat.Side;
import com.brirera.shincolle.utility.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Channel-based packet wrapper with a per-packet byte discriminator.
 *
 * <p>Wire shape:
 * <ul>
 *   <li><b>Channel</b> ({@link Identifier}): Fabric custom payload channel.</li>
 *   <li><b>1-byte packet id discriminator</b>: written as the first byte
 *       of every encoded packet, read on the receiving end to look up
 *       the matching handler/factory.</li>
 *   <li><b>{@link IMessage} body</b>: {@code fromBytes}/{@code toBytes}
 *       codec. At dispatch time the bytes are wrapped in {@link RawPayload}.</li>
 * </ul>
 *
 * <p>Server → client traffic is sent via {@code ServerPlayNetworking.send}
 * onto each {@link ServerPlayer}'s network connection. Client → server traffic
 * goes via {@link ClientNetworkBridge}. Registration is split:
 * {@link #registerMessage} stores the (side, id, factory, handler) tuple,
 * {@link #attachHandler} rebinds the handler afterwards, and
 * {@link #registerServerReceiver} sets up the dispatch path on the server side.
 */
public class SimpleNetworkWrapper {

    private final Identifier channel;

    /** Registered packet: factory, handler and side. */
    public static final class Entry<T extends IMessage> {
        final Supplier<T> factory;
        /**
         * Not final, so attachHandler can bind or replace the handler after registration.
         */
        IMessageHandler<T, ? extends IMessage> handler;
        final Side side;

        Entry(Supplier<T> factory, IMessageHandler<T, ? extends IMessage> handler, Side side) {
            this.factory = factory;
            this.handler = handler;
            this.side = side;
        }
    }

    /** Class → discriminator id, queried by {@link #encode}. */
    private final Map<Class<?>, Integer> discriminators = new HashMap<>();
    /** Id → entry, queried by {@link #receive}. */
    private final Map<Integer, Entry<?>> clientEntries = new HashMap<>();
    /**
     * Ids are keyed per side, so one id may appear in both maps. Discriminators are keyed only by
     * class, though.
     */
    private final Map<Integer, Entry<?>> serverEntries = new HashMap<>();
    /** Class → its latest registered entry, queried by {@link #attachHandler}. */
    private final Map<Class<?>, Entry<?>> classEntries = new HashMap<>();

    public SimpleNetworkWrapper(Identifier channel) {
        this.channel = channel;
        // Registers the channel's payload type at construction rather than on the first send or
        // receive.
        RawPayload.type(channel);
    }

    public Identifier getChannel() {
        return channel;
    }

    /** Register a packet against a side-restricted id slot. {@code side}
     *  picks which map the registration lands in. Handler is optional —
     *  {@code null} means "registration only, attach later via
     *  {@link #attachHandler(Class, IMessageHandler)}". */
    public <T extends IMessage> void registerMessage(
            IMessageHandler<T, ? extends IMessage> handler,
            Class<T> msgClass,
            Supplier<T> factory,
            int id,
            Side side
    ) {
        // Re-registering a class overwrites its id. A second class on the same side and id
        // replaces the earlier entry.
        discriminators.put(msgClass, id);
        Entry<T> e = new Entry<>(factory, handler, side);
        classEntries.put(msgClass, e);
        // Any side other than CLIENT lands in the server map.
        if (side == Side.CLIENT) {
            clientEntries.put(id, e);
        } else {
            serverEntries.put(id, e);
        }
    }

    /** Bind a {@link IMessageHandler} to a previously-registered packet
     *  class. Does not change the discriminator. */
    @SuppressWarnings("unchecked")
    public <T extends IMessage> void attachHandler(Class<T> msgClass, IMessageHandler<T, ? extends IMessage> handler) {
        Integer id = discriminators.get(msgClass);
        if (id == null) throw new IllegalArgumentException("unregistered packet: " + msgClass);
        // The entry is looked up by class, so an id shared by both sides rebinds the right entry.
        Entry<?> e = classEntries.get(msgClass);
        if (e != null) {
            ((Entry<T>) e).handler = handler;
        }
    }

    /** Set up the server-side ServerPlayNetworking receive path. Does
     *  nothing when no server-side packets are registered. */
    public void registerServerReceiver() {
        // If no server packet is registered yet, no receiver is ever set up. Once the receiver
        // exists, it reads the live map and sees later registrations.
        if (serverEntries.isEmpty()) return;
        ServerPlayNetworking.registerGlobalReceiver(channel, (server, player, handler, buf, sender) ->
                receive(buf, serverEntries, new MessageContext(Side.SERVER, handler, server)));
    }

    /** Look up the client-side registry. Accessed by
     *  {@link ClientNetworkBridge}. */
    Map<Integer, Entry<?>> clientEntries() {
        return clientEntries;
    }

    /** Common receive path: read discriminator, dispatch to the matching
     *  registered handler with the given {@link MessageContext}. */
    void receive(FriendlyByteBuf buf, Map<Integer, Entry<?>> entries, MessageContext ctx) {
        // The byte is read as signed, so only ids in -128..127 round-trip. For example, id 200 is
        // written as 0xC8, read back as -56, and finds no entry.
        int id = buf.readByte();
        // A packet registered for the other side is not in this map and is logged as unknown.
        Entry<?> entry = entries.get(id);
        if (entry == null) {
            LogHelper.info("EXCEPTION: unknown packet id " + id + " on channel " + channel);
            return;
        }
        if (entry.handler == null) {
            LogHelper.info("EXCEPTION: no handler for packet id " + id + " on channel " + channel);
            return;
        }
        // Each packet gets a fresh instance from the factory; instances are never reused between
        // packets.
        IMessage msg = entry.factory.get();
        msg.fromBytes(buf);
        @SuppressWarnings({"unchecked", "rawtypes"})
        IMessageHandler<IMessage, IMessage> handler = (IMessageHandler) entry.handler;
        // The handler's reply is discarded.
        handler.onMessage(msg, ctx);
    }

    /** Common encode path: writes the discriminator + packet body into a
     *  fresh buffer. */
    FriendlyByteBuf encode(IMessage msg) {
        // Lookup is by exact runtime class, so an unregistered subclass of a registered packet
        // throws.
        Integer id = discriminators.get(msg.getClass());
        if (id == null) throw new IllegalArgumentException("unregistered packet: " + msg.getClass());
        FriendlyByteBuf buf = PacketByteBufs.create();
        // Only the low 8 bits are written; see receive() for the usable id range.
        buf.writeByte(id);
        msg.toBytes(buf);
        return buf;
    }

    /** Server-only fanout: encode the packet body once, then dispatch a
     *  copy to every player on the server. Silent no-op when the server
     *  isn't up. */
    public void sendToAll(IMessage msg) {
        MinecraftServer server = ServerHolder.server();
        if (server == null) return;
        // Encoded once; each player gets its own copy of the bytes.
        FriendlyByteBuf buf = encode(msg);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(p, channel, PacketByteBufs.copy(buf));
        }
    }

    /** Server → one client. */
    public void sendTo(IMessage msg, ServerPlayer player) {
        // A null player or a missing connection drops the packet silently.
        if (player == null || player.connection == null) return;
        ServerPlayNetworking.send(player, channel, encode(msg));
    }

    /** Server → every player in {@link TargetPoint#dimension} within
     *  {@link TargetPoint#range} of {@link TargetPoint#x}/y/{@link TargetPoint#z}.
     *  Squared-distance check avoids a sqrt per receiver. Silent no-op
     *  when the target dim is not loaded. */
    public void sendToAllAround(IMessage msg, TargetPoint point) {
        ServerLevel level = LegacyDim.level(point.dimension);
        if (level == null) return;
        FriendlyByteBuf buf = encode(msg);
        // Compares squared distances. For example, a range of 64 gives r2 = 4096. Because the
        // check is strict, a player exactly at range is excluded.
        double r2 = point.range * point.range;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(point.x, point.y, point.z) < r2) {
                ServerPlayNetworking.send(p, channel, PacketByteBufs.copy(buf));
            }
        }
    }

    /** Server → every player in the given dimension. Silent no-op when
     *  the target dim is not loaded. */
    public void sendToDimension(IMessage msg, int dimension) {
        ServerLevel level = LegacyDim.level(dimension);
        if (level == null) return;
        FriendlyByteBuf buf = encode(msg);
        for (ServerPlayer p : level.players()) {
            ServerPlayNetworking.send(p, channel, PacketByteBufs.copy(buf));
        }
    }

    /** Client → server: encode and hand off to {@link ClientNetworkBridge}.
     *  Silent no-op while no sender is set there. */
    public void sendToServer(IMessage msg) {
        // Encodes even when the bridge has no sender; the buffer is then dropped.
        ClientNetworkBridge.sendToServer(channel, encode(msg));
    }
}
