package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.utility.LogHelper;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A citadel structure. It is only placed on mostly dry, fairly level ground, and when
 * territories are on, only well away from a territory border. When no fitting spot is
 * found, nothing is placed.
 */
public class CitadelStructure extends Structure {

    public static final MapCodec<CitadelStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.INT.fieldOf("faction").forGetter(s -> s.faction),
            Codec.INT.fieldOf("size").forGetter(s -> s.size)
    ).apply(i, CitadelStructure::new));

    public final int faction;
    public final int size;

    public CitadelStructure(StructureSettings settings, int faction, int size) {
        super(settings);
        this.faction = faction;
        this.size = size;
    }

    /**
     * Side length in blocks of the square the citadel occupies for the given size.
     */
    public static int sideOf(int size) {
        return size == 1 ? 96 : 56;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // Any Throwable from the search only skips this spot: it is logged, nothing is placed, and
        // it is not rethrown.
        try { return findSafe(ctx); }
        catch (Throwable e) {
            LogHelper.info("WARN: " + getClass().getSimpleName() + " skipped a place: " + e);
            return Optional.empty();
        }
    }

    private Optional<GenerationStub> findSafe(GenerationContext ctx) {
        int side = sideOf(size);
        // The square runs toward +x and +z from the chunk's minimum corner, and that corner is
        // also the origin.
        int x0 = ctx.chunkPos().getMinBlockX(), z0 = ctx.chunkPos().getMinBlockZ();
        int fac;
        if (Territory.on()) {
            // keep clear of borders, then ask who rules the centre
            int mx = x0 + side / 2, mz = z0 + side / 2;
            // The centre must lie at least 300 plus half the side from a border, so 348 blocks for
            // side 96.
            if (Territory.border(ctx.seed(), mx, mz) < 300 + side / 2) return Optional.empty();
            // The territory owner overrides the configured faction.
            fac = Territory.faction(ctx.seed(), mx, mz);
        } else fac = faction;

        int[] hs = new int[9];
        int k = 0, wet = 0;
        for (int a = 0; a <= 2; a++) for (int b = 0; b <= 2; b++) {
            // Samples a 3 by 3 grid at offsets 0, (side - 1) / 2 and side - 1, so side 56 gives 0,
            // 27 and 55. Multiplying before dividing keeps the far sample exactly on the edge.
            int x = x0 + a * (side - 1) / 2, z = z0 + b * (side - 1) / 2;
            int h = SiteStructure.floorAt(ctx, x, z);
            if (h < ctx.chunkGenerator().getSeaLevel()) wet++;
            hs[k++] = h;
        }
        // After sorting, hs[4] is the median, and hs[7] - hs[1] is the spread with the single
        // highest and lowest sample dropped.
        Arrays.sort(hs);
        int sea = ctx.chunkGenerator().getSeaLevel();
        // skip sites that are too wet, below sea level or too uneven
        if (wet > 2 || hs[4] < sea || hs[7] - hs[1] > 32) return Optional.empty();
        // The floor is the median height, but never below one above sea level.
        int floor = Math.max(hs[4], sea + 1);
        BlockPos origin = new BlockPos(x0, floor, z0);
        long seed = ctx.random().nextLong();
        // lowest bit is a random layout choice, the higher bits carry the height spread
        int variant = ctx.random().nextInt(2) + 2 * Math.max(0, Math.min(60, hs[7] - hs[1]));
        return Optional.of(new GenerationStub(origin,
                b -> b.addPiece(new CitadelPiece(origin, fac, size, seed, variant))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.CITADEL;
    }
}
