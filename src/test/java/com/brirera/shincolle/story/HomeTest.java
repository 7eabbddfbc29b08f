package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.network.CommanderPanelPackets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A base order plans a home plot; "base here" from the panel moves it to where the player stands on dry ground, and the camp is set up there. */
class HomeTest {
    @Test
    void baseOrderPlansAPlotThatThePanelPlacesOnDryGroundOnly() {
        ServerPlayer op = Story.player("Settler", 7750, true);
        StoryHelper.story(op).proDone = true;
        StoryHelper.story(op).guided = true;
        com.brirera.shincolle.utility.FactionHelper.join(op, 1);
        assertTrue(Missions.startNow(op, "base")); // what /shipcommander mission base runs once the area is known
        StoryData.Story s = StoryHelper.story(op);
        assertEquals(9, s.mission.type);
        assertEquals(Home.PLANNED, Home.plot(op).stage);
        op.setPos(Home.plot(op).x - 300, 64, Home.plot(op).z); // beyond the 80 blocks where the camp is set up
        Story.panelAction(op, CommanderPanelPackets.ACT_BASE_HERE, 0);
        assertTrue(Story.keys(op).contains("chat.shincolle:home.here.ground"));
        TestHost.level().setBlock(op.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);
        op.setOnGround(true);
        Story.panelAction(op, CommanderPanelPackets.ACT_BASE_HERE, 0);
        assertEquals(op.getBlockX(), Home.plot(op).x, Story.keys(op).toString());
        assertEquals(op.getBlockX(), s.mission.x);
        assertTrue(Story.await(() -> Home.plot(op).stage == Home.CAMP));
    }
}
