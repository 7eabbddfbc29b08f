// Stand-in for the game API: the density that fits terrain around structure pieces (the host adds none).
// Also implements what the project's mixin BeardifierShapeInject gives it: the chunk's terrain shape, handed to it
// when it is made for a chunk and added to the density it computes.
package net.minecraft.world.level.levelgen;

import com.brirera.shincolle.worldgen.terrain.ShapeHolder;
import com.brirera.shincolle.worldgen.terrain.TerrainShaper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;

public class Beardifier implements DensityFunction, ShapeHolder {
    private TerrainShaper.ChunkShape shape;

    public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos chunkPos) {
        Beardifier beardifier = new Beardifier();
        beardifier.shincolle$setShape(TerrainShaper.forChunk(structureManager, structureManager.shincolle$getLevel(), chunkPos));
        return beardifier;
    }

    @Override public double compute(FunctionContext context) { return shape == null ? 0 : shape.density(context.blockX(), context.blockY(), context.blockZ()); }

    @Override public void shincolle$setShape(TerrainShaper.ChunkShape shape) { this.shape = shape; }

    @Override public Beardifier shincolle$withShape(TerrainShaper.ChunkShape shape) { this.shape = shape; return this; }
}
