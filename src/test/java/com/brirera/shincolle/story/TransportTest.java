/*
 * Calls transport planes through the commander panel's transport action and counts them with
 * planes(). A player with no faction gets none. A member under a stone block three above is told
 * indoors. With the roof removed, two calls in a row still leave exactly one plane, and that plane
 * is discarded at the end.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The panel calls one transport plane to a member standing outdoors, none indoors or to the factionless. */
class TransportTest {
    private static int planes(ServerPlayer owner) {
        // Counts planes within 128 blocks of the player in every direction whose owner is that
        // player, so other players' planes are not included.
        return TestHost.level().getEntitiesOfClass(EntityTransportPlane.class, owner.getBoundingBox().inflate(128), e -> owner.getUUID().equals(e.owner())).size();
    }

    @Test
    void panelCallsOnePlaneOutdoorsOnly() {
        // The loner never joins a faction, so the call yields no plane.
        ServerPlayer loner = Story.player("Loner", 7935, false);
        Story.panelAction(loner, CommanderPanelPackets.ACT_TRANSPORT, 0);
        assertEquals(0, planes(loner));
        // This player shares the loner's x; the owner filter in planes() keeps their counts apart.
        ServerPlayer player = Story.player("Passenger", 7935, false);
        StoryHelper.story(player).proDone = true;
        FactionHelper.join(player, 1);
        // A stone block three above the player's block serves as the roof for the indoors check.
        BlockPos roof = player.blockPosition().above(3);
        TestHost.level().setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        Story.panelAction(player, CommanderPanelPackets.ACT_TRANSPORT, 0);
        assertTrue(Story.keys(player).contains("chat.shincolle:transport.indoors"));
        TestHost.level().removeBlock(roof, false);
        Story.panelAction(player, CommanderPanelPackets.ACT_TRANSPORT, 0);
        // The second call right after the first must not add another plane, which the count of 1
        // confirms.
        Story.panelAction(player, CommanderPanelPackets.ACT_TRANSPORT, 0);
        assertEquals(1, planes(player));
        TestHost.level().getEntitiesOfClass(EntityTransportPlane.class, player.getBoundingBox().inflate(128), e -> player.getUUID().equals(e.owner())).forEach(e -> e.discard());
    }
}
