/*
 * Puts a stone floor (y 45 to 49) under water (y 50 to 62) around x 9500, z 10 and runs the
 * polymetal gravel feature twice with one seeded random source. The first run starts mid-water and
 * must be refused. The second starts on the floor and must turn some of the top stone layer near
 * its origin into polymetal gravel.
 */
package com.brirera.shincolle.world;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.worldgen.PolymetalGravelFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

/** Polymetal gravel on a sea floor of stone, as the configured feature places it. */
class GravelTest {
    @Test void gravelOnDeepSeaFloorOnly() {
        ServerLevel l = Gen.level();
        var gravel = new ConfiguredFeature<>(new PolymetalGravelFeature(NoneFeatureConfiguration.CODEC), NoneFeatureConfiguration.INSTANCE);
        for (int x = 9490; x <= 9510; x++) for (int z = 0; z <= 20; z++) {
            // Flag 2 sends the change to clients without neighbour updates, so the water stays put
            // while the feature runs.
            for (int y = 45; y < 50; y++) l.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 50; y < 63; y++) l.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 2);
        }
        // The fixed seed makes the run repeat. Both calls draw from this one source, so the second
        // call's rolls follow the first's.
        RandomSource r = RandomSource.create(7);
        // At y 58 only five water blocks (58 to 62) lie above the origin, which the test expects
        // to be refused as too shallow.
        assertFalse(gravel.place(l, l.getChunkSource().getGenerator(), r, new BlockPos(9500, 58, 10)), "too shallow");
        assertTrue(gravel.place(l, l.getChunkSource().getGenerator(), r, new BlockPos(9500, 50, 10)));
        // The box is the 7-by-7 top stone layer at y 49, three blocks each way around the origin's
        // column.
        assertTrue(Gen.count(new BoundingBox(9497, 49, 7, 9503, 49, 13), s -> s.is(ModBlocks.POLYMETAL_GRAVEL.get())) > 0);
    }
}
