package com.brirera.shincolle.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Each probe runs the host example in its own process, started by its system property, and ends the program itself. */
class ProbeTest {
    private static String run(Path dir, String property) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-D" + property, "net.minecraft.server.Main", "--client", dir.toString())
                .redirectErrorStream(true).start();
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(ended, property + " did not end the program:\n" + output);
        return output;
    }

    @Test
    void particleProbeSpawnsItsParticlesAndStops() throws Exception {
        String output = run(Files.createTempDirectory("probe"), "shincolle.clientProbe=particles");
        assertTrue(output.contains("PROBE spawned combat text and heart") && output.contains("PROBE window 427x240"), output);
    }

    @Test
    void persistenceProbeSeedsThenVerifiesAfterRestart() throws Exception {
        Path dir = Files.createTempDirectory("probe");
        assertTrue(run(dir, "shincolle.persistenceProbe=seed").contains("SHINCOLLE_PERSISTENCE_SEED_OK"));
        String output = run(dir, "shincolle.persistenceProbe=verify");
        assertTrue(output.contains("SHINCOLLE_PERSISTENCE_VERIFY_OK"), output);
    }

    @Test
    void shipProbeRunsItsSceneAndStops() throws Exception {
        String output = run(Files.createTempDirectory("probe"), "shincolle.clientProbe=ships");
        assertTrue(output.contains("PROBE spawned 10 ships") && output.contains("PROBE shot creative tab 2"), output);
    }
}
