package com.brirera.shincolle;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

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
            SERVER = Main.start(RUN_DIR, false);
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private TestHost() {}
}
