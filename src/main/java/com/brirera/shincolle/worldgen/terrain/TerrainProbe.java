package com.brirera.shincolle.worldgen.terrain;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Samples the noise router's density functions at single positions to turn the continuous
 * density into concrete surface heights. One probe is cached per noise config.
 */
public final class TerrainProbe {

    private static final Map<RandomState, TerrainProbe> PROBES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Surface threshold of the density function: densities exceeding this are solid. */
    private static final double SURFACE = -0.703125;

    private final DensityFunction density;
    private final DensityFunction terrain;
    private final int minY;
    private final int maxY;
    private final int top;

    private TerrainProbe(RandomState noiseConfig, LevelHeightAccessor heightView) {
        this.density = noiseConfig.router().initialDensityWithoutJaggedness();
        this.terrain = noiseConfig.router().finalDensity();
        this.minY = heightView.getMinY();
        this.maxY = heightView.getMaxBuildHeight();
        // The scan starts here. For example, maxY 320 gives min(232, 232) = 232, and maxY 256
        // gives 168.
        this.top = Math.min(heightView.getMaxBuildHeight() - 88, 232);
    }

    public static TerrainProbe of(RandomState noiseConfig, LevelHeightAccessor heightView) {
        // The probe is cached per noise config, so minY, maxY and top come from the first
        // heightView passed for that config. Later calls reuse them even if they pass a different
        // heightView.
        return PROBES.computeIfAbsent(noiseConfig, key -> new TerrainProbe(key, heightView));
    }

    private boolean solid(int x, int y, int z) {
        return this.density.compute(new DensityFunction.SinglePointContext(x, y, z)) > SURFACE;
    }

    /**
     * Finds the top solid block of the column by scanning down in steps of 8, then refining
     * block by block.
     * @return the top solid block y + 1, or -1 if nothing solid is found downward
     */
    public int floor(int x, int z) {
        for (int y = this.top; y >= this.minY; y -= 8) {
            if (this.solid(x, y, z)) {
                // This refines the block-by-block range y+7 down to y+1, returning the highest
                // solid block above the coarse hit.
                for (int k = y + 7; k > y; k--) {
                    if (this.solid(x, k, z)) {
                        return k + 1;
                    }
                }
                return y + 1;
            }
        }
        return -1;
    }

    private boolean real(int x, int y, int z) {
        return this.terrain.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0D;
    }

    /**
     * Finds the standable ground height near {@link #floor}: probes every 4 blocks upward or
     * downward to bracket the boundary, then steps block by block to snap to it.
     * @return ground top y + 1, or -1 if {@link #floor} finds no surface
     */
    public int ground(int x, int z) {
        int s = this.floor(x, z);
        if (s < 0) {
            return s;
        }

        int y = s + 1;
        if (this.real(x, y, z)) {
            // start is inside ground: climb in steps of 4 up to the cap, then find the first air block
            final int cap = Math.min(this.maxY - 6, s + 80);
            while (y + 4 <= cap && this.real(x, y + 4, z)) {
                y += 4;
            }
            for (int k = y + 1; k <= y + 4; k++) {
                if (!this.real(x, k, z)) {
                    return k;
                }
            }
            // This is reached only when the climb stopped at the cap, so y+5 is returned without
            // being tested.
            return y + 5;
        }
        // start is in air: drop down in steps of 4 to ground, then stand on its top block
        final int low = Math.max(this.minY + 1, s - 24);
        while (y - 4 >= low && !this.real(x, y - 4, z)) {
            y -= 4;
        }
        if (y - 4 < low) {
            return s; // too deep: fall back to the top solid block
        }
        // The drop loop exited because y-4 is ground, so this loop returns by k = y-4 at the
        // latest.
        for (int k = y - 1; k >= y - 4; k--) {
            if (this.real(x, k, z)) {
                return k + 1;
            }
        }
        return s;
    }

}
