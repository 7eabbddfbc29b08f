/*
 * Helpers that place a structure as the chunk generator would, over terrain given as a floor
 * height per column. structure() looks up a shincolle structure by id, and terrain() builds a
 * RandomState whose density follows the caller's floor. ctx() wraps both into a generation context
 * for one chunk. place() finds a start, records it and its references on the chunks, and
 * post-processes each piece into the live level one chunk at a time. count() counts matching block
 * states in a box afterwards.
 */
package com.brirera.shincolle.world;

import com.brirera.shincolle.TestHost;

import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Places a structure as the chunk generator would: terrain given as a floor height per column. */
final class Gen {
    /**
     * A fixed seed, shared by terrain() and ctx(), so each run generates the same result.
     */
    static final long SEED = 20261217L;

    private Gen() {}

    static ServerLevel level() { return TestHost.level(); }

    static Structure structure(String id) {
        return level().registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.parse("shincolle:" + id));
    }

    /** Noise whose surface (top solid block + 1) is floor(x, z). */
    static RandomState terrain(IntBinaryOperator floor) {
        // Density falls by one per block upward and crosses zero halfway between y = floor - 2 and
        // floor - 1; with floor 70, for example, it is 0.5 at y 68 and -0.5 at y 69.
        DensityFunction d = c -> floor.applyAsInt(c.blockX(), c.blockZ()) - 2 - c.blockY() + 0.5D;
        return new RandomState(SEED, 63) {
            // The anonymous subclass replaces only the router, giving both of its slots the same
            // function.
            @Override public NoiseRouter router() { return new NoiseRouter(d, d); }
        };
    }

    static Structure.GenerationContext ctx(RandomState terrain, int chunkX, int chunkZ) {
        ServerLevel l = level();
        // The final predicate accepts every biome, so biome checks never reject a start.
        return new Structure.GenerationContext(l.registryAccess(), l.getChunkSource().getGenerator(), l.getChunkSource().getGenerator().getBiomeSource(),
                null, terrain, null, SEED, new ChunkPos(chunkX, chunkZ), l, h -> true);
    }

    /** The pieces the structure starts in the chunk, each post-processed into the level over every chunk its box touches. */
    static List<StructurePiece> place(Structure s, RandomState terrain, int chunkX, int chunkZ) {
        ServerLevel l = level();
        // When no valid generation point is found, the list is empty and nothing below writes to
        // the level.
        List<StructurePiece> pieces = s.findValidGenerationPoint(ctx(terrain, chunkX, chunkZ)).map(st -> st.getPiecesBuilder().pieces()).orElse(List.of());
        // The start is recorded on the origin chunk only when there are pieces.
        if (!pieces.isEmpty()) l.getChunk(chunkX, chunkZ).setStartForStructure(s, new StructureStart(s, pieces));
        for (StructurePiece p : pieces) {
            BoundingBox bb = p.getBoundingBox();
            // Shifting by 4 turns block coordinates into chunk coordinates; a box from x 30 to x
            // 40, for example, spans chunks 1 and 2.
            ChunkPos.rangeClosed(new ChunkPos(bb.minX() >> 4, bb.minZ() >> 4), new ChunkPos(bb.maxX() >> 4, bb.maxZ() >> 4)).forEach(cp -> {
                    // Each chunk the box touches gets a reference back to the origin chunk, as the
                    // generator records.
                    l.getChunk(cp.x(), cp.z()).addReferenceForStructure(s, ChunkPos.asLong(chunkX, chunkZ));
                    // Each call is clipped to one chunk column at full height, so a piece's blocks
                    // are written chunk by chunk rather than all at once.
                    p.postProcess(l, l.structureManager(), l.getChunkSource().getGenerator(), l.getRandom(),
                            new BoundingBox(cp.getMinBlockX(), l.getMinY(), cp.getMinBlockZ(), cp.getMaxBlockX(), l.getMaxY() + 1, cp.getMaxBlockZ()), cp, bb.getCenter()); });
        }
        return pieces;
    }

    /** Count of blocks in the box matching the test. */
    static int count(BoundingBox bb, java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> test) {
        // The loops use inclusive bounds on every axis, matching BoundingBox's max values.
        int n = 0;
        for (int x = bb.minX(); x <= bb.maxX(); x++)
            for (int y = bb.minY(); y <= bb.maxY(); y++)
                for (int z = bb.minZ(); z <= bb.maxZ(); z++)
                    if (test.test(level().getBlockState(new net.minecraft.core.BlockPos(x, y, z)))) n++;
        return n;
    }
}
