/*
 * Checks /shipcommander as typed by a non-op player, an op and the server console, with lastKey
 * reading the translation key of the latest chat. Status works for a player and gives 0 from the
 * console; set and prologue answer notop to the non-op, while the op's edits change level, merit
 * and orders. An unknown player name gives playernull, a non-number argument fails with 0, and a
 * merit change of -5 from nothing leaves 0.
 */
package com.brirera.shincolle.story;

import static com.brirera.shincolle.story.Story.lastKey;
import static com.brirera.shincolle.story.Story.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /shipcommander typed by players and the console. */
class CommanderCommandTest {
    @Test
    void statusForPlayersNotForTheConsoleAndEditsForOpsOnly() {
        ServerPlayer player = Story.player("Cadet", 7000, false);
        ServerPlayer op = Story.player("Admiral", 7010, true);
        assertEquals(1, run(player, "shipcommander"));
        assertEquals("chat.shincolle:commander.info", lastKey(player));
        assertEquals(0, TestHost.SERVER.getCommands().performPrefixedCommand(TestHost.SERVER.createCommandSourceStack(), "shipcommander"));
        run(player, "shipcommander set 10");
        assertEquals("chat.shincolle:command.notop", lastKey(player));
        run(op, "shipcommander set 10 Cadet");
        assertEquals("chat.shincolle:commander.set", lastKey(op));
        assertEquals(10, CommanderHelper.getLevel(player));
        run(player, "shipcommander prologue");
        assertEquals("chat.shincolle:command.notop", lastKey(player));
        run(op, "shipcommander set 5 Nobody");
        assertEquals("chat.shincolle:command.playernull", lastKey(op));
        assertEquals(0, run(op, "shipcommander exp lots"));
        run(op, "shipcommander merit -5 Cadet");
        assertEquals(0, FactionHelper.data(player).merit);
        run(op, "shipcommander orders 3 Cadet");
        assertEquals(3, StoryHelper.story(player).done);
    }

    @Test
    void chapterMissionAndEventNamesAreChecked() {
        ServerPlayer op = Story.player("Director", 7020, true);
        // The base chapter is number 4; an unknown chapter answers with a list starting "enlist,
        // orders", unknown missions and events get their own keys, and goto with no order gives
        // nogoto.
        run(op, "shipcommander chapter base");
        assertEquals(4, Campaign.chapter(op));
        run(op, "shipcommander chapter finale");
        assertTrue(lastKey(op).startsWith("enlist, orders"));
        run(op, "shipcommander mission nosuch");
        assertEquals("chat.shincolle:commander.nomission", lastKey(op));
        run(op, "shipcommander event nosuch");
        assertEquals("chat.shincolle:commander.noevent", lastKey(op));
        StoryHelper.cancel(op, false);
        run(op, "shipcommander goto");
        assertEquals("chat.shincolle:commander.nogoto", lastKey(op));
    }
}
