/*
 * Checks that the command chapter's operations board and the commander panel agree. After joining
 * faction 0 the guide order appears, the chapter command switches the player to commands, and once
 * that order is cancelled the board fills with offers. An index equal to the count lies past the
 * end and must leave the offers as they were; after another cancel, index 0 must start the first
 * offer with its stored type and x.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** In the command chapter the operations board offers orders; the panel accepts one by index. */
class CampaignTest {
    @Test
    void commandChapterBoardOrderIsAcceptedFromThePanel() {
        ServerPlayer op = Story.player("Commodore", 7650, true);
        StoryData.Story s = StoryHelper.story(op);
        s.proDone = true;
        s.guided = true;
        FactionHelper.join(op, 0);
        assertTrue(Story.await(() -> s.mission.active())); // the guide order joining gives
        Story.run(op, "shipcommander chapter command");
        assertTrue(Campaign.commands(op));
        StoryHelper.cancel(op, false);
        assertTrue(Story.await(() -> !Campaign.ops(op).isEmpty()));
        int offered = Campaign.ops(op).size();
        Story.panelAction(op, CommanderPanelPackets.ACT_OPERATION, offered);
        assertEquals(offered, Campaign.ops(op).size());
        StoryData.Mission first = StoryData.Mission.load(Campaign.ops(op).getCompoundOrEmpty(0).getCompoundOrEmpty("Mission"));
        StoryHelper.cancel(op, false);
        Story.panelAction(op, CommanderPanelPackets.ACT_OPERATION, 0);
        assertTrue(s.mission.active());
        assertEquals(first.type, s.mission.type);
        assertEquals(first.x, s.mission.x);
    }
}
