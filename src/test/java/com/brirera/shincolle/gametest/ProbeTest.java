/*
 * Runs each probe in a separate Java process and checks the markers it prints. run starts the same
 * Java binary with this test's class path, one system property and the client option, merges error
 * output into normal output, and waits up to 120 seconds. A probe that does not exit in time is
 * killed and fails the test, with its output in the message. The particle test first writes
 * faction data into the world folder, and the persistence test runs twice on the same folder, so
 * the second run reads what the first one saved.
 */
package com.brirera.shincolle.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.capability.FactionData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;

/** Each probe runs the host example in its own process, started by its system property, and ends the program itself. */
class ProbeTest {
    private static String run(Path dir, String property) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-D" + property, "net.minecraft.server.Main", "--client", dir.toString())
                .redirectErrorStream(true).start();
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        // The output is read only after the process has ended or been killed, and it goes into the
        // failure message.
        if (!ended) process.destroyForcibly();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(ended, property + " did not end the program:\n" + output);
        return output;
    }

    @Test
    void particleProbeSpawnsItsParticlesAndStops() throws Exception {
        Path dir = Files.createTempDirectory("probe");
        // The probe's player has chosen a faction, so no faction panel opens and pauses the probe.
        FactionData factions = new FactionData();
        // The UUID built from "OfflinePlayer:Player" is the offline-mode UUID for the name Player;
        // faction 0 marks that player's faction as chosen.
        factions.get(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8))).faction = 0;
        CompoundTag root = new CompoundTag();
        // The saved faction data sits under the "data" key and is written compressed to the
        // world's shincolle data folder with FactionData's file name.
        root.put("data", factions.save(new CompoundTag()));
        Files.createDirectories(dir.resolve("world/data/shincolle"));
        NbtIo.writeCompressed(root, dir.resolve("world/data/shincolle/" + FactionData.NAME + ".dat"));
        String output = run(dir, "shincolle.clientProbe=particles");
        assertTrue(output.contains("PROBE spawned combat text and heart") && output.contains("PROBE window 427x240"), output);
    }

    @Test
    void persistenceProbeSeedsThenVerifiesAfterRestart() throws Exception {
        Path dir = Files.createTempDirectory("probe");
        assertTrue(run(dir, "shincolle.persistenceProbe=seed").contains("SHINCOLLE_PERSISTENCE_SEED_OK"));
        // Same directory as the seed run, so the verify run starts from the world that seed saved.
        String output = run(dir, "shincolle.persistenceProbe=verify");
        assertTrue(output.contains("SHINCOLLE_PERSISTENCE_VERIFY_OK"), output);
    }

    @Test
    void shipProbeRunsItsSceneAndStops() throws Exception {
        String output = run(Files.createTempDirectory("probe"), "shincolle.clientProbe=ships");
        assertTrue(output.contains("PROBE spawned 10 ships") && output.contains("PROBE shot creative tab 2"), output);
    }
}
