package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.LogHelper;
import com.brirera.shincolle.worldgen.terrain.TerrainProbe;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * One structure type behind every kind of site. Placement picks a faction, then runs the kind's
 * terrain test against the terrain probe and places a single {@link SitePiece}.
 */
public class SiteStructure extends Structure {

    /**
     * These strings are saved as a piece's Kind, so changing one orphans existing pieces. OUTPOST
     * has no placement case and never places.
     */
    public static final String CITY = "city", PORT = "port", WARSHIP = "warship", SKY = "sky", OUTPOST = "outpost";
    public static final String CAMP = "camp", LAB = "lab", WEAPONS = "weapons";

    /**
     * Size may be left out and defaults to 0.
     */
    public static final MapCodec<SiteStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.STRING.fieldOf("kind").forGetter(s -> s.kind),
            Codec.INT.fieldOf("faction").forGetter(s -> s.faction),
            Codec.INT.optionalFieldOf("size", 0).forGetter(s -> s.size)
    ).apply(i, SiteStructure::new));

    public final String kind;
    public final int faction;
    public final int size;

    public SiteStructure(StructureSettings settings, String kind, int faction, int size) {
        super(settings);
        this.kind = kind;
        this.faction = faction;
        this.size = size;
    }

    /** Probed floor height, falling back to the generator's ocean-floor height when the probe has none. */
    static int floorAt(GenerationContext ctx, int x, int z) {
        // The probe reports a negative floor when it has no answer.
        int f = TerrainProbe.of(ctx.randomState(), ctx.heightAccessor()).floor(x, z);
        if (f >= 0) return f;
        return ctx.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                ctx.heightAccessor(), ctx.randomState());
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // Any failure skips this placement instead of breaking chunk generation.
        try { return findSafe(ctx); }
        catch (Throwable e) { LogHelper.info("WARN: " + getClass().getSimpleName() + " skipped a place: " + e); return Optional.empty(); }
    }

    private Optional<GenerationStub> findSafe(GenerationContext ctx) {
        int cx = ctx.chunkPos().getMiddleBlockX(), cz = ctx.chunkPos().getMiddleBlockZ();
        // With territories on, keep sites away from borders and take the faction of the territory.
        int fac;
        if (Territory.on()) {
            // Sites closer than 300 blocks to a territory border are rejected.
            if (Territory.border(ctx.seed(), cx, cz) < 300.0) return Optional.empty();
            fac = Territory.faction(ctx.seed(), cx, cz);
        } else fac = faction;

        int sea = ctx.chunkGenerator().getSeaLevel();
        // Seed and rotation are drawn before the kind test, so every kind consumes the random
        // source the same way.
        long seed = ctx.random().nextLong();
        int rot = ctx.random().nextInt(4);

        switch (kind) {
            case CITY: {
                // Centre plus a ring of 16 samples; reject wet or too rough ground.
                int r = SitePiece.cityRadius(size);
                int[] hs = new int[17];
                int wet = 0; hs[0] = floorAt(ctx, cx, cz);
                if (hs[0] < sea) return Optional.empty();
                for (int k = 0; k < 16; ++k) {
                    // Steps of 22.5 degrees; even samples lie on the full radius, odd ones on 0.6
                    // of it.
                    double a = k * Math.PI / 8, rr = (k % 2 == 0) ? r : r * 0.6;
                    int x = cx + (int) Math.round(Math.cos(a) * rr), z = cz + (int) Math.round(Math.sin(a) * rr);
                    hs[k + 1] = floorAt(ctx, x, z);
                    if (hs[k + 1] < sea) ++wet;
                }
                // At most 2 of the 16 ring samples may be below sea level.
                if (wet > 2) return Optional.empty();
                Arrays.sort(hs);
                // Of 17 sorted samples, hs[8] is the median; hs[14] - hs[2] is the spread without
                // the two lowest and two highest.
                if (hs[8] < sea + 1 || hs[14] - hs[2] > 36) return Optional.empty();
                // The floor is never below sea + 2; rough is the full unclipped range.
                final int floor = Math.max(sea + 2, hs[8]), rough = hs[16] - hs[0];
                BlockPos o = new BlockPos(cx, floor, cz);
                return Optional.of(new GenerationStub(o,
                        b -> b.addPiece(new SitePiece(kind, fac, size, seed, o, rot, rough))));
            }
            case PORT: {
                // Sample a ring of 40 blocks; water directions add up to the side the sea lies on.
                double wx = 0, wz = 0; int water = 0, land = 0;
                for (int k = 0; k < 16; ++k) {
                    double a = k * Math.PI / 8;
                    int x = cx + (int) Math.round(Math.cos(a) * 40), z = cz + (int) Math.round(Math.sin(a) * 40);
                    int f = floorAt(ctx, x, z);
                    // Water is below sea - 2, land is from sea - 1 to sea + 17; floors in between
                    // count as neither.
                    if (f < sea - 2) { ++water; wx += Math.cos(a); wz += Math.sin(a); }
                    else if (f < sea + 18 && f >= sea - 1) ++land;
                }
                // Enough water and land, and the water must lie mostly on one side.
                if (water < 4 || land < 5 || Math.hypot(wx, wz) < 1.5) return Optional.empty();
                // Chosen so local +v points toward the water: wx > 0 gives rot 3, and rot 3 maps
                // +v to +x.
                final int prot = Math.abs(wx) > Math.abs(wz) ? (wx > 0 ? 3 : 1) : (wz > 0 ? 0 : 2);
                // Walk toward the sea to find the shoreline.
                int du = prot == 3 ? 1 : prot == 1 ? -1 : 0, dv = prot == 0 ? 1 : prot == 2 ? -1 : 0;
                int shore = Integer.MIN_VALUE;
                // Steps of 4 from 36 blocks landward to 44 seaward; the first sample below sea - 1
                // is the shore.
                for (int d = -36; d <= 44; d += 4) if (floorAt(ctx, cx + du * d, cz + dv * d) < sea - 1) { shore = d; break; }
                if (shore == Integer.MIN_VALUE) return Optional.empty();
                // The water in front of the quay must be deep enough.
                int qx = cx + du * (shore - 2), qz = cz + dv * (shore - 2);
                // The floor 26 blocks beyond the quay must be at most sea - 3.
                if (floorAt(ctx, qx + du * 26, qz + dv * 26) > sea - 3) return Optional.empty();
                // The land behind the quay must be near sea level.
                int behind = floorAt(ctx, qx - du * 30, qz - dv * 30);
                if (behind < sea - 1 || behind > sea + 20) return Optional.empty();
                // Quay origin is fixed at sea + 2 regardless of the sampled floors.
                BlockPos o = new BlockPos(qx, sea + 2, qz);
                return Optional.of(new GenerationStub(o,
                        b -> b.addPiece(new SitePiece(kind, fac, size, seed, o, prot, 0))));
            }
            case WARSHIP: {
                int len = SitePiece.shipLength(size);
                // The sea floor must be deep at the centre and around the hull.
                int[][] pts = {{0, 0}, {len / 2 + 6, 0}, {-len / 2 - 6, 0}, {0, len / 2 + 6}, {0, -len / 2 - 6},
                        {len / 2 + 6, len / 2 + 6}, {-len / 2 - 6, -len / 2 - 6}};
                for (int[] p : pts) {
                    int f = floorAt(ctx, cx + p[0], cz + p[1]);
                    // Every sample must be at least 9 below sea level.
                    if (f > sea - 9) return Optional.empty();
                }
                BlockPos o = new BlockPos(cx, sea, cz);
                return Optional.of(new GenerationStub(o,
                        b -> b.addPiece(new SitePiece(kind, fac, size, seed, o, rot, 0))));
            }
            case SKY: {
                int ground = floorAt(ctx, cx, cz);
                boolean wet = ground < sea;
                // Faction 1 sky sites need land under them.
                if (fac == FactionHelper.KANMUSU && wet) return Optional.empty();
                int top = ctx.heightAccessor().getMaxY() + 1 - 48; // keep room below the build limit
                // Sea 63, ground 70: max(135, 122) = 135; ground 100 gives 152; both are capped at
                // top.
                int y = Math.min(top, Math.max(sea + 72, Math.max(ground, sea) + 52));
                BlockPos o = new BlockPos(cx, y, cz);
                // Ground level under the island, sea level over water.
                final int g = wet ? sea : ground;
                return Optional.of(new GenerationStub(o,
                        b -> b.addPiece(new SitePiece(kind, fac, size, seed, o, rot, g))));
            }
            case CAMP:
            case LAB: {
                // Centre plus 12 ring samples; the lab uses a wider ring and allows rougher ground.
                final boolean lab = SiteStructure.LAB.equals(kind);
                final int r = lab ? 22 : 10;
                int[] hs = new int[13]; hs[0] = floorAt(ctx, cx, cz);
                for (int k = 0; k < 12; ++k) {
                    // Steps of 30 degrees; k = 0, 3, 6, 9 are sampled at half radius.
                    double a = k * Math.PI / 6, rr = (k % 3 == 0) ? r * 0.5 : r;
                    hs[k + 1] = floorAt(ctx, cx + (int) Math.round(Math.cos(a) * rr), cz + (int) Math.round(Math.sin(a) * rr));
                }
                // Every sample must be at least sea + 1, so a single wet sample rejects the site.
                for (int h : hs) if (h < sea + 1) return Optional.empty();
                Arrays.sort(hs);
                if (hs[12] - hs[0] > (lab ? 16 : 8)) return Optional.empty();
                // hs[6] is the median of the 13 sorted samples.
                BlockPos o = new BlockPos(cx, hs[6], cz); // median height
                final int rough = hs[12] - hs[0];
                return Optional.of(new GenerationStub(o,
                        b -> b.addPiece(new SitePiece(kind, fac, size, seed, o, rot, rough))));
            }
            case WEAPONS: {
                // Centre plus 16 ring samples on two radii; reject wet or too rough ground.
                int[] hs = new int[17]; hs[0] = floorAt(ctx, cx, cz);
                for (int k = 0; k < 16; ++k) {
                    // Even samples at 44 blocks, odd ones at 26.
                    double a = k * Math.PI / 8, rr = (k % 2 == 0) ? 44.0 : 26.0;
                    hs[k + 1] = floorAt(ctx, cx + (int) Math.round(Math.cos(a) * rr), cz + (int) Math.round(Math.sin(a) * rr));
                }
                for (int h : hs) if (h < sea + 1) return Optional.empty();
                Arrays.sort(hs);
                // The full range across all 17 samples may be at most 20.
                if (hs[16] - hs[0] > 20) return Optional.empty();
                // Median height.
                BlockPos o = new BlockPos(cx, hs[8], cz);
                final int rough = hs[16] - hs[0];
                return Optional.of(new GenerationStub(o,
                        b -> b.addPiece(new SitePiece(kind, fac, size, seed, o, rot, rough))));
            }
            default:
                return Optional.empty();
        }
    }

    @Override
    public StructureType<?> type() { return ModStructures.SITE; }
}
