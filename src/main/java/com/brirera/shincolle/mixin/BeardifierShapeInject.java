/*
 * Attaches a per-chunk terrain shape to each Beardifier and adds it to the beardifier's density.
 * When forStructuresInChunk returns a beardifier, the shape for that chunk is taken from
 * TerrainShaper and stored in a unique field. Later compute calls then add the shape's density at
 * the sampled block to the vanilla result. The shape is written once per chunk's beardifier and
 * read on every density sample.
 */
package com.brirera.shincolle.mixin;

import com.brirera.shincolle.worldgen.terrain.ShapeHolder;
import com.brirera.shincolle.worldgen.terrain.TerrainShaper;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives each chunk's beardifier the chunk's terrain shape (site pads and road corridors) at the
 * noise step, and adds the shape to the density it computes.
 */
@Mixin(Beardifier.class)
public abstract class BeardifierShapeInject implements ShapeHolder {

    @Unique
    private TerrainShaper.ChunkShape shincolle$shape;

    @Override
    public void shincolle$setShape(TerrainShaper.ChunkShape shape) {
        shincolle$shape = shape;
    }

    @Override
    public Beardifier shincolle$withShape(TerrainShaper.ChunkShape shape) {
        shincolle$setShape(shape);
        // The cast goes through Object because the compiler does not treat the mixin class as a
        // Beardifier; returning this lets a caller set the shape and keep using the beardifier in
        // one expression.
        return (Beardifier) (Object) this;
    }

    /**
     * This static injection runs at RETURN and casts the returned beardifier to ShapeHolder, which
     * this mixin makes it implement.
     */
    @Inject(method = "forStructuresInChunk", at = @At("RETURN"))
    private static void shincolle$shapeChunk(StructureManager sm, ChunkPos cp, CallbackInfoReturnable<Beardifier> cir) {
        ((ShapeHolder) cir.getReturnValue()).shincolle$setShape(
                TerrainShaper.forChunk(sm, ((StructureManagerAccessor) sm).shincolle$getLevel(), cp));
    }

    @Inject(method = "compute", at = @At("RETURN"), cancellable = true)
    private void shincolle$addShape(DensityFunction.FunctionContext c, CallbackInfoReturnable<Double> cir) {
        // A beardifier that never received a shape returns the vanilla density unchanged.
        if (shincolle$shape != null)
            cir.setReturnValue(cir.getReturnValue() + shincolle$shape.density(c.blockX(), c.blockY(), c.blockZ()));
    }
}
