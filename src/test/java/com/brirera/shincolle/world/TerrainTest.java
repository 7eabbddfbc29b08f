/*
 * Places a camp on FLAT ground and asks TerrainShaper for the shape of the chunk holding its
 * origin. Density six blocks above the floor must be negative and six below positive. A chunk at z
 * 40000, where no site was placed, must give null.
 */
package com.brirera.shincolle.world;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.worldgen.SitePiece;
import com.brirera.shincolle.worldgen.terrain.TerrainShaper;

import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

/** The terrain under a site is graded toward its floor: dug above it, filled below it. */
class TerrainTest {
    @Test void groundGradedUnderACamp() {
        SitePiece p = (SitePiece) SiteTest.placed("camp_abyssal", SiteTest.FLAT, 512);
        TerrainShaper.ChunkShape shape = TerrainShaper.forChunk(Gen.level().structureManager(), Gen.level(), new ChunkPos(p.x0 >> 4, p.z0 >> 4));
        assertNotNull(shape);
        assertTrue(shape.density(p.x0, p.y0 + 6, p.z0) < 0, "dug above the floor");
        assertTrue(shape.density(p.x0, p.y0 - 6, p.z0) > 0, "filled below it");
        assertNull(TerrainShaper.forChunk(Gen.level().structureManager(), Gen.level(), new ChunkPos(512, 40000)));
    }
}
