package com.brirera.shincolle.net;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.init.ModEntities;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

/** Shared steps of the net tests (players and the client's player also for the legacy tests): players at a given x, commands typed by them, the key of their last message. */
public final class Net {
    private Net() {}

    public static ServerPlayer player(String name, double x) {
        ServerPlayer player = TestHost.player(name);
        player.setPos(x, 64, 0);
        player.setNoGravity(true);
        return player;
    }

    /** The server side of the client stand-in's player: payloads to it reach the client. */
    public static ServerPlayer local() {
        return TestHost.SERVER.getPlayerList().getPlayer(net.minecraft.client.Minecraft.getInstance().player.getUUID());
    }

    /** Ticks the server with the client's player held in the air, so it does not fall while nobody stands it on a floor. */
    static void tick(int ticks) {
        ServerPlayer local = local();
        boolean noGravity = local.isNoGravity();
        local.setNoGravity(true);
        TestHost.tick(ticks);
        local.setNoGravity(noGravity);
    }

    static int run(ServerPlayer player, int permission, String command) {
        player.messages.clear();
        return TestHost.SERVER.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(permission), command);
    }

    static String lastKey(ServerPlayer player) {
        return keys(player).get(player.messages.size() - 1);
    }

    static List<String> keys(ServerPlayer player) {
        return player.messages.stream().map(m -> m.getContents() instanceof TranslatableContents t ? t.getKey() : m.getString()).toList();
    }

    static InazumaEntity ship(ServerPlayer owner, double x) {
        var level = TestHost.level();
        InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
        ship.setPos(x, 64, 2);
        ship.setNoGravity(true);
        if (owner != null) ship.setOwnerUUID(owner.getUUID());
        level.addFreshEntity(ship);
        return ship;
    }
}
