package com.brirera.shincolle.world;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.worldgen.ModStructures;
import com.brirera.shincolle.worldgen.road.RoadColumns;
import com.brirera.shincolle.worldgen.road.RoadFeature;
import com.brirera.shincolle.worldgen.road.RoadNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Roads between the sites the data's structure sets place, laid into the level chunk by chunk. */
class RoadTest {
    @Test void roadLaidWithSnowSweptAndTreesKeptOff() {
        ServerLevel l = Gen.level();
        // land 7 blocks above the sea between x 8000 and 9999
        l.getChunkSource().randomState().setGround((x, z) -> x >= 8000 && x <= 9999 ? 70 : 63);
        try { lay(l); } finally { l.getChunkSource().randomState().setGround(null); }
    }

    static void lay(ServerLevel l) {
        RoadNetwork roadNet = RoadNetwork.of(l);
        List<RoadNetwork.Road> roads = roadNet.roadsNear(8000, -1000, 9999, 1000);
        assertFalse(roads.isEmpty(), "roads between sites");
        RoadNetwork.Road r = roads.get(0);
        int x = (int) r.xs()[r.size() / 2], z = (int) r.zs()[r.size() / 2];
        RoadColumns rc = roadNet.columns(x >> 4, z >> 4);
        int lx = 0, lz = 0;
        find: for (lx = 0; lx < 16; lx++) for (lz = 0; lz < 16; lz++) if (rc.road(lx, lz)) break find;
        BlockPos top = new BlockPos(rc.x0 + lx, Math.round(rc.walk(lx, lz)), rc.z0 + lz);
        assertTrue(ModStructures.ROADS.place(l, l.getChunkSource().getGenerator(), l.getRandom(), new BlockPos(rc.x0, 0, rc.z0)));
        assertFalse(l.getBlockState(top.below()).isAir(), "road surface laid");
        l.setBlock(top, Blocks.SNOW.defaultBlockState(), 2); // snow falls in the last step, after the roads
        assertTrue(ModStructures.ROADS_SNOW.place(l, l.getChunkSource().getGenerator(), l.getRandom(), new BlockPos(rc.x0, 0, rc.z0)));
        assertFalse(l.getBlockState(top).is(Blocks.SNOW), "snow swept");
        // trees are refused beside the road, not far from it
        assertTrue(RoadFeature.nearRoad(l, top, 4.5));
        assertFalse(RoadFeature.nearRoad(l, new BlockPos(8000, 70, 30000), 4.5));
    }
}
