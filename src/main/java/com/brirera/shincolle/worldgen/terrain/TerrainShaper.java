package com.brirera.shincolle.worldgen.terrain;

import com.brirera.shincolle.worldgen.CitadelStructure;
import com.brirera.shincolle.worldgen.SiteStructure;

/**
 * Applies every {@link PadProvider} brush (site grading) and the road
 * corridors to the final terrain. Pads are collected per chunk straight from
 * the in-range settlement and citadel starts; in each column the strongest
 * pad or road owns the target, so order never matters.
 */

public final class TerrainShaper {

    private TerrainShaper() {
    }

    /** Final free-form density to add, 16×16 of weight + target. */
    public static final class ChunkShape {
        final int x0, z0;                  // min block x/z
        /**
         * Indexed (lz << 4) | lx; for example lx 3, lz 2 gives 35.
         */
        final float[] target = new float[256];
        final float[] weight = new float[256];
        /** per-column carve policy of the strongest shaper: 0 = dig and
         *  fill, 1 = dig only (BASIN pads, bridges), 2 = fill only
         *  (FILL pads) */
        final byte[] mode = new byte[256];

        ChunkShape(int x0, int z0) {
            this.x0 = x0;
            this.z0 = z0;
        }

        /** Final-density delta at one block: fills below the target and
         *  digs above it, each capped at 1 and scaled by the column weight;
         *  the fill fades out between 28 and 40 blocks below the target. */
        public double density(int x, int y, int z) {
            int lx = x - x0, lz = z - z0;
            // Samples outside this chunk add nothing.
            if (lx < 0 || lx > 15 || lz < 0 || lz > 15) return 0;
            int i = (lz << 4) | lx;
            float w = weight[i];
            if (w <= 0) return 0;
            // Fill starts at target − 1 and digging at target, so target is the first air block.
            // Example: target 64 gives k = 0.5 at y 63 and −0.5 at y 64.
            double k = target[i] - 0.5 - y;  // isosurface target − sample
            int m = mode[i];
            double c;
            if (k > 0) {
                if (m == 1) return 0;  // dig only: never fill
                c = Math.min(1, k);
                // deep below the target the fill fades out
                if (k > 28) c *= Math.max(0, 1 - (k - 28) / 12);
            } else {
                if (m == 2) return 0;  // fill only: never dig
                c = Math.max(-1, k);
            }
            // Largest change is ±1.6 at full weight.
            return w * 1.6 * c;
        }

        /** Adds density() over the volume, skipping cells outside this
         *  chunk or with zero weight (they contribute exactly 0). */
        public void addTo(net.minecraft.world.level.levelgen.densityfunction.DensityBuffer out,
                          net.minecraft.world.level.levelgen.densityfunction.DensityVolume v) {
            for (int iz = 0; iz < v.sizeZ(); iz++) {
                int z = v.blockZ(iz), lz = z - z0;
                if (lz < 0 || lz > 15) continue;
                for (int ix = 0; ix < v.sizeX(); ix++) {
                    int x = v.blockX(ix), lx = x - x0;
                    if (lx < 0 || lx > 15) continue;
                    // Zero-weight columns are skipped before the y loop, and zero deltas are never
                    // written.
                    if (weight[(lz << 4) | lx] <= 0) continue;
                    for (int iy = 0; iy < v.sizeY(); iy++) {
                        double d = density(x, v.blockY(iy), z);
                        if (d != 0) out.addTo(v.indexUnchecked(ix, iy, iz), (float) d);
                    }
                }
            }
        }
    }

    /** Shape of one chunk, or null when no pad or road reaches it. Pads
     *  come from the settlement and citadel starts in range, roads from
     *  the overworld road network. */
    public static ChunkShape forChunk(net.minecraft.world.level.StructureManager sm,
                                      net.minecraft.world.level.LevelAccessor accessor,
                                      net.minecraft.world.level.ChunkPos cp) {
        try {
            int x0 = cp.getMinBlockX(), z0 = cp.getMinBlockZ();
            java.util.List<Pad> pads = new java.util.ArrayList<>();
            // Takes only site and citadel starts touching this chunk. Each pad is kept if its
            // reach square meets the chunk's block span x0 to x0 + 15.
            sm.startsForStructure(cp.x(), cp.z(),
                            st -> st instanceof SiteStructure || st instanceof CitadelStructure)
                    .forEach(start -> {
                        for (net.minecraft.world.level.levelgen.structure.StructurePiece p : start.getPieces()) {
                            if (p instanceof PadProvider pp) for (Pad pad : pp.pads()) {
                                double reach = pad.reach();
                                if (pad.cx() + reach >= x0 && pad.cx() - reach <= x0 + 15
                                        && pad.cz() + reach >= z0 && pad.cz() - reach <= z0 + 15)
                                    pads.add(pad);
                            }
                        }
                    });
            // Road corridors need a server level behind the accessor.
            net.minecraft.server.level.ServerLevel level =
                    accessor instanceof net.minecraft.server.level.WorldGenRegion r ? r.getLevel()
                    : accessor instanceof net.minecraft.server.level.ServerLevel s ? s : null;
            // Roads shape the overworld only.
            com.brirera.shincolle.worldgen.road.RoadColumns roads =
                    level != null && level.dimension() == net.minecraft.world.level.Level.OVERWORLD
                    ? com.brirera.shincolle.worldgen.road.RoadNetwork.of(level).columns(cp.x(), cp.z())
                    : null;
            // Null tells the caller there is nothing to add for this chunk.
            if (pads.isEmpty() && (roads == null || roads.empty())) return null;
            ChunkShape shape = new ChunkShape(x0, z0);
            for (int lz = 0; lz < 16; lz++)
                for (int lx = 0; lx < 16; lx++) {
                    int i = (lz << 4) | lx;
                    // Weights are sampled at block centres.
                    double x = x0 + lx + 0.5, z = z0 + lz + 0.5;
                    float bw = 0, bt = 0;
                    byte bm = 0;
                    for (Pad pad : pads) {
                        double w = pad.weight(x, z);
                        // Strictly greater, so on equal weight the earlier pad keeps the column. A
                        // column no pad reaches stays at weight 0.
                        if (w > bw) {
                            bw = (float) w;
                            bt = pad.floor();
                            bm = (byte) pad.mode();
                        }
                    }
                    // a road owns the column where it outweighs every pad
                    if (roads != null) {
                        float rw = roads.shapeWeight(lx, lz);
                        // A road must also strictly outweigh the best pad. Bridge columns are
                        // dig-only, so nothing is filled beneath them.
                        if (rw > bw) {
                            bw = rw;
                            bt = roads.shapeTarget(lx, lz);
                            bm = (byte) (roads.bridge(lx, lz) ? 1 : 0);
                        }
                    }
                    shape.weight[i] = bw;
                    shape.target[i] = bt;
                    shape.mode[i] = bm;
                }
            return shape;
        } catch (Exception e) {
            // Broad on purpose: any failure costs this chunk its shape,
            // never the generation pipeline.
            com.brirera.shincolle.utility.LogHelper.info(
                    "WARN: terrain shape of chunk " + cp + " failed: " + e);
            return null;
        }
    }

}
