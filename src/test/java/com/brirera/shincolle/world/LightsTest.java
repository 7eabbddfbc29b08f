/*
 * Places an abyssal lab at chunk x 532, removes one of its hall floodlights, then brings a player
 * into the site and runs the server for 100 ticks. The floodlight must be back and the site's box
 * must hold more faction lights than it did right after generation.
 */
package com.brirera.shincolle.world;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.worldgen.Build;
import com.brirera.shincolle.worldgen.SitePiece;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A lab hall near a player gets its floodlights and floor lights once, on the server tick. */
class LightsTest {
    @Test void labHallLitWhenAPlayerComesNear() {
        SitePiece p = (SitePiece) SiteTest.placed("lab_abyssal", SiteTest.FLAT, 532);
        // Faction 0 sites are lit with shroomlights, the other faction with sea lanterns, so the
        // count follows the lab's owner.
        var lights = p.faction == 0 ? Blocks.SHROOMLIGHT : Blocks.SEA_LANTERN;
        int floor = SiteTest.blocks(p, lights);
        // a hall floodlight the generation lost is hung again
        BlockPos flood = new BlockPos(Build.wx(p.x0, p.rot, -9, -2), p.y0 + 9, Build.wz(p.z0, p.rot, -9, -2));
        assertTrue(Gen.level().getBlockState(flood).is(ModBlocks.BlockFloodlight));
        // Clearing the floodlight gives the tick something to restore. If it were still there, the
        // check at the end would pass without the tick doing anything.
        Gen.level().setBlock(flood, Blocks.AIR.defaultBlockState(), 2);
        ServerPlayer player = TestHost.player("lab_visitor");
        try {
            player.teleportTo(p.x0, p.y0, p.z0);
            TestHost.tick(100);
        } finally {
            // The player is removed in finally, so a failed tick does not leave it in the shared
            // server for later tests.
            TestHost.SERVER.getPlayerList().remove(player);
        }
        assertTrue(Gen.level().getBlockState(flood).is(ModBlocks.BlockFloodlight));
        assertTrue(SiteTest.blocks(p, lights) > floor);
    }
}
