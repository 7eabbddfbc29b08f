/*
 * Drives the talk window through payloads captured from the server and choices sent back over
 * Talk.CHOICE. The first test reads choice ids from the latest Talk.DATA snapshot and follows
 * "idea" to a window that offers only "back". Sending the unoffered "order" then leaves the player
 * no longer busy, and the last snapshot's Serial still matches the idea window, so no order window
 * was sent. The second test shows that the panel's ask-order action does nothing while a mission
 * is active, and after the mission is dropped it yields a destination or a new mission.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The "what next?" talk window, its choices answered over talk_choice; asking the panel for an order. */
class TalkTest {
    /**
     * Reads the Id of each entry in Choices; an entry without an Id reads as "".
     */
    private static List<String> choices(CompoundTag talk) {
        return talk.getListOrEmpty("Choices").stream().map(t -> ((CompoundTag) t).getStringOr("Id", "")).toList();
    }

    @Test
    void whatNextOffersChoicesAndOnlyOfferedOnesAreActedOn() {
        ServerPlayer player = Story.player("Wonderer", 7950, false);
        List<CustomPacketPayload> sent = Story.capture(player);
        NextStep.ask(player);
        CompoundTag talk = Story.last(sent, Talk.DATA);
        // The choice list is passed as the failure message.
        assertTrue(choices(talk).containsAll(List.of("order", "idea", "later")), choices(talk).toString());
        assertTrue(Talk.busy(player));
        Story.send(player, Talk.CHOICE, "idea");
        CompoundTag idea = Story.last(sent, Talk.DATA);
        assertEquals(List.of("back"), choices(idea));
        Story.send(player, Talk.CHOICE, "order");
        assertFalse(Talk.busy(player));
        assertEquals(idea.getInt("Serial"), Story.last(sent, Talk.DATA).getInt("Serial"));
    }

    @Test
    void askingThePanelForAnOrderWaitsForTheCurrentOneToBeDropped() {
        ServerPlayer player = Story.player("Ensign", 7970, false);
        // proDone is set before joining, so joining can start the mission that the await below
        // expects.
        StoryHelper.story(player).proDone = true;
        FactionHelper.join(player, 0);
        StoryData.Story s = StoryHelper.story(player);
        assertTrue(Story.await(() -> s.mission.active()));
        Story.panelAction(player, CommanderPanelPackets.ACT_ASK_ORDER, 0);
        // While the mission is active, asking leaves goTo at 0.
        assertEquals(0L, s.goTo);
        Story.panelAction(player, CommanderPanelPackets.ACT_DROP_ORDER, 0);
        assertFalse(s.mission.active());
        Story.panelAction(player, CommanderPanelPackets.ACT_ASK_ORDER, 0);
        // Either a destination or a new mission counts as an answer, and the chat keys are printed
        // if neither arrives.
        assertTrue(Story.await(() -> s.goTo != 0L || s.mission.active()), Story.keys(player).toString());
    }
}
