package com.brirera.shincolle;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Starts the mod once per test run through the host example, in a fresh run folder. */
public final class TestHost {
    public static final Path RUN_DIR;
    public static final MinecraftServer SERVER;

    static {
        try {
            RUN_DIR = Files.createTempDirectory("shincolle-run");
            // A file edited before the start: one value in range, one above its maximum.
            Files.createDirectories(RUN_DIR.resolve("config"));
            Files.writeString(RUN_DIR.resolve("config/shincolle-team-server.toml"),
                    "[team]\nteamCooldownTicks = 40\nshipVersusShipDamagePercent = 99999\n");
            Files.writeString(RUN_DIR.resolve("config/shincolle-materials-common.toml"), "[materials]\npolymetalAsManganese = true\n");
            SERVER = Main.start(RUN_DIR, true);
            // The client's own player stands in a world with no ground: it hovers, so it is never lost to the void.
            SERVER.getPlayerList().getPlayers().forEach(player -> player.setNoGravity(true));
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private TestHost() {}

    public static ServerLevel level() { return SERVER.overworld(); }

    /** A new player joined to the server, standing at the origin of the overworld. */
    public static ServerPlayer player(String name) {
        ServerPlayer player = new ServerPlayer(SERVER, level(), new GameProfile(UUID.randomUUID(), name));
        SERVER.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Runs whole game ticks on the server (the client stand-in follows each one). */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) SERVER.tickServer();
    }
}
