package com.brirera.shincolle.world;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.worldgen.SitePiece;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.junit.jupiter.api.Test;

/** The chunk generator's noise step grades the ground of a chunk holding a site start to the site's floor. */
class TerrainNoiseTest {
    @Test void groundUnderACampFilledToItsFloor() {
        ServerLevel l = Gen.level();
        Structure camp = Gen.structure("camp_abyssal");
        int cx = 555, cz = SiteTest.inland(cx);
        SitePiece p = (SitePiece) camp.findValidGenerationPoint(Gen.ctx(Gen.terrain(SiteTest.FLAT), cx, cz)).orElseThrow().getPiecesBuilder().pieces().get(0);
        l.getChunk(cx, cz).setStartForStructure(camp, new StructureStart(camp, List.of(p)));
        // ground 4 under the camp's floor, its density changing with height as slowly as the game's
        DensityFunction d = c -> (p.y0 - 4.5 - c.blockY()) / 32;
        RandomState soil = new RandomState(Gen.SEED, 63) { @Override public NoiseRouter router() { return new NoiseRouter(d, d); } };
        l.getChunkSource().getGenerator().fillFromNoise(soil, l.structureManager(), l.getChunk(cx, cz));
        assertEquals(p.y0, l.getHeight(Heightmap.Types.WORLD_SURFACE, p.x0, p.z0));
    }
}
