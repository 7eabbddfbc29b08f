package com.brirera.shincolle.story;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.RawPayload;
import com.brirera.shincolle.network.CommanderPanelPackets;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Shared steps of the story tests: players at a given x, commands they type, payloads from their client. */
final class Story {
    private Story() {}

    static ServerPlayer player(String name, double x, boolean op) {
        ServerPlayer player = TestHost.player(name);
        player.setPos(x, 64, 0);
        player.setNoGravity(true);
        if (op) TestHost.SERVER.getPlayerList().op(player.getGameProfile());
        return player;
    }

    static int run(ServerPlayer player, String command) {
        player.messages.clear();
        return TestHost.SERVER.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    static List<String> keys(ServerPlayer player) {
        return player.messages.stream().map(m -> m.getContents() instanceof TranslatableContents t ? t.getKey() : m.getString()).toList();
    }

    static String lastKey(ServerPlayer player) {
        List<String> keys = keys(player);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    /** The payloads the server sends to the player from now on. */
    static List<CustomPacketPayload> capture(ServerPlayer player) {
        List<CustomPacketPayload> sent = new ArrayList<>();
        player.connection.getConnection().setReceiver(p -> { if (p instanceof ClientboundCustomPayloadPacket c) sent.add(c.payload()); });
        return sent;
    }

    /** Ticks the server until the condition holds (work the story hands to other threads comes back through the server), at most 10 s. */
    static boolean await(java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) return false;
            TestHost.tick(1);
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    /** The last commander panel snapshot among the sent payloads. */
    static CompoundTag panel(List<CustomPacketPayload> sent) { return last(sent, CommanderPanelPackets.DATA); }

    /** The last snapshot sent on the channel. */
    static CompoundTag last(List<CustomPacketPayload> sent, Identifier channel) {
        CompoundTag last = null;
        for (CustomPacketPayload p : sent)
            if (p instanceof RawPayload raw && raw.type().id().equals(channel)) last = raw.read(TestHost.SERVER.registryAccess()).readNbt();
        return last;
    }

    /** The commander panel's buttons: a panel_action payload from the player's client, handled on the server. */
    static void panelAction(ServerPlayer player, int action, int arg) {
        send(player, CommanderPanelPackets.ACTION, action, arg);
    }

    /** A payload of VarInts and strings on a legacy channel from the player's client, handled on the server. */
    static void send(ServerPlayer player, Identifier channel, Object... values) {
        FriendlyByteBuf buf = PacketByteBufs.create();
        for (Object v : values) if (v instanceof String text) buf.writeUtf(text); else buf.writeVarInt((Integer) v);
        ServerPlayNetworking.receive(RawPayload.of(channel, buf), new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public PacketFlow flow() { return PacketFlow.SERVERBOUND; }

            @Override public void reply(CustomPacketPayload payload) {}
        });
        TestHost.tick(1);
    }
}
