/*
 * Replays the prologue through the shipcommander command and follows the player into Prologue.DIM.
 * The move lands only after server ticks, so each test waits for it with Story.await. finishNow
 * ends the prologue at once: a player still in faction 1 returns to the overworld, and one who
 * deserted in the meantime is no longer in the Film.
 */
package com.brirera.shincolle.story;

import static com.brirera.shincolle.story.Story.lastKey;
import static com.brirera.shincolle.story.Story.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /shipcommander prologue builds the islands in the shincolle:prologue dimension (from data) and flies the player in. */
class PrologueTest {
    @Test
    void replayingThePrologueTakesThePlayerIntoItsDimensionAndBack() {
        ServerPlayer op = Story.player("Castaway", 7590, true);
        // The player joins a faction before the command, so the end of the prologue finds a
        // member.
        FactionHelper.join(op, 1);
        run(op, "shipcommander prologue");
        // The begins key is already the last chat line right after the command, before any tick
        // has run.
        assertEquals("chat.shincolle:prologue.begins", lastKey(op));
        assertTrue(Story.await(() -> op.level().dimension() == Prologue.DIM));
        Prologue.finishNow(op);
        assertEquals(TestHost.SERVER.overworld(), op.level());
    }

    @Test
    void aPlayerWithoutAFactionAtTheEndIsLetOutOfTheFilm() {
        ServerPlayer op = Story.player("Drifter", 7610, true);
        FactionHelper.join(op, 1);
        run(op, "shipcommander prologue");
        assertTrue(Story.await(() -> op.level().dimension() == Prologue.DIM));
        // Deserting after arrival makes the prologue end for a player without a faction, which is
        // the case this test covers.
        FactionHelper.desert(op);
        Prologue.finishNow(op);
        assertFalse(Film.in(op));
    }
}
