/*
 * Puts the local player through a whole film. A notice is sent first, then the film is started,
 * given a subtitle line and stopped. While it runs, the client must report the film active, force
 * first person and draw only the subtitle on the HUD. Stopping it must bring back the earlier
 * camera, and the subtitle must be gone within twenty ticks. The camera set before the film is
 * what proves that the old view is restored.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.FilmClient;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.net.Net;
import com.brirera.shincolle.story.Film;
import com.brirera.shincolle.story.Notice;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A film freezes input (the flag the film mixins read), forces first person, hides the legacy HUD and shows subtitles. */
class FilmTest {
    @Test
    void filmTakesTheViewAndHudUntilItEnds() {
        Minecraft mc = Frames.mc();
        ServerPlayer local = Net.local();
        // Third person is set before the film so that restoring it afterwards can be told apart
        // from the forced first person.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // The notice goes out before the film so the HUD has legacy text that the film must hide.
        Notice.send(local, Component.literal("Ambush"), Component.empty(), null, 0);
        Film.on(local);
        assertTrue(FilmClient.active());
        assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
        Film.line(local, Component.literal("Nagato"), Component.literal("Hold fire"), 1);
        List<String> hud = LegacyClientSteps.hud();
        assertTrue(hud.stream().anyMatch(s -> s.contains("Hold fire")), hud.toString());
        assertFalse(hud.contains("Ambush"), "the legacy HUD is hidden while the film shows");
        Film.off(local);
        assertFalse(FilmClient.active());
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
        // After the film ends the subtitle stays until it expires, so twenty ticks run before
        // checking that nothing is showing.
        TestHost.tick(20);
        assertFalse(FilmClient.showing());
        // First person is set back at the end, so the camera option this method changed does not
        // leak into later client tests.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }
}
