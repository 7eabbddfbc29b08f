/*
 * Holds one placed site and turns it into blocks. The constructor derives the bounding box from
 * kind, size, origin, rotation and the kind-specific extra value. The tag constructor rebuilds the
 * piece from its saved fields and recomputes the box the same way. pads() and the SiteInfo methods
 * feed terrain shaping and road routing from the same fields. Each postProcess call hands the
 * chunk box to the kind's builder, and any work that should happen once per piece can live in the
 * plan cache.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.LogHelper;
import com.brirera.shincolle.worldgen.road.SiteInfo;
import com.brirera.shincolle.worldgen.terrain.Pad;
import com.brirera.shincolle.worldgen.terrain.PadProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * One leaf piece per site: city, port, warship, sky island, camp, lab or weapons site.
 *
 * Bounds are generous on purpose: {@link StructurePiece#postProcess} is called per chunk, and anything
 * outside this box is never offered, so the box has to cover everything the kind's builder places.
 */
public class SitePiece extends StructurePiece implements PadProvider, SiteInfo {

    /**
     * Selects the box formula, the pads and the builder; a kind matching no case gets a 16-block
     * default box, no pads and no building.
     */
    public final String kind;
    public final int faction;
    public final int size;
    /**
     * Quarter turns; only rot & 3 is ever read, so any int is accepted.
     */
    public final int rot;
    /** Kind-specific: terrain roughness for land sites, ground level under a sky site. */
    public final int extra;
    /** Per-site seed, saved with the piece. */
    public final long seed;
    /**
     * Site origin; y0 is the floor height reported through SiteInfo and the base height for pads.
     */
    public final int x0, y0, z0;

    /** Lazily built per-piece cache shared by the piece's {@code postProcess} calls; never saved. */
    private transient volatile Object plan;

    /** Returns the cached plan, building it on first use. */
    @SuppressWarnings("unchecked")
    public <T> T plan(Supplier<T> make) {
        // Reads the volatile field once, so the null test and the returned value see the same
        // object.
        Object p = plan;
        // Only the first supplier that finds the cache empty is used and later ones are ignored;
        // the cast is unchecked, so every caller must ask for the same plan type.
        if (p == null) { p = make.get(); plan = p; }
        return (T) p;
    }

    public SitePiece(String kind, int faction, int size, long seed, BlockPos origin, int rot, int extra) {
        // bounds is static and takes the raw arguments because the box must be ready before super
        // runs, before any field is set.
        super(ModStructures.SITE_PIECE, 0, bounds(kind, size, origin, rot, extra));
        this.kind = kind;
        this.faction = faction;
        this.size = size;
        this.seed = seed;
        this.rot = rot;
        this.extra = extra;
        this.x0 = origin.getX();
        this.y0 = origin.getY();
        this.z0 = origin.getZ();
    }

    public SitePiece(CompoundTag tag) {
        // Missing keys fall back to their defaults; the bounding box is not read back but
        // recomputed by bounds from these values.
        this(tag.getStringOr("Kind", ""), tag.getIntOr("Faction", 0), tag.getIntOr("Size", 0),
                tag.getLongOr("Seed", 0), new BlockPos(tag.getIntOr("X0", 0), tag.getIntOr("Y0", 0),
                        tag.getIntOr("Z0", 0)), tag.getIntOr("Rot", 0), tag.getIntOr("Extra", 0));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // Key names must match the ones read by the tag constructor, or a reloaded piece comes
        // back with default values.
        tag.putString("Kind", kind);
        tag.putInt("Faction", faction);
        tag.putInt("Size", size);
        tag.putLong("Seed", seed);
        tag.putInt("X0", x0);
        tag.putInt("Y0", y0);
        tag.putInt("Z0", z0);
        tag.putInt("Rot", rot);
        tag.putInt("Extra", extra);
    }

    /** Radius of the city footprint. */
    public static int cityRadius(int size) { return size == 1 ? 84 : 64; }

    /** Width of the terrain blend around a city, growing with the roughness of the ground. */
    public static int cityBlend(int size, int rough) {
        // Example: size 0 with roughness 20 gives min(40, 16 + 16) = 32; size 1 with roughness 30
        // gives min(34, 40) = 34; negative roughness is clamped, giving 16.
        return Math.min(size == 1 ? 34 : 40, 16 + (int) (Math.max(0, rough) * 0.8));
    }

    /** Hull length by ship size. */
    public static int shipLength(int size) { return size == 2 ? 72 : (size == 1 ? 54 : 46); }

    private static BoundingBox bounds(String kind, int size, BlockPos o, int rot, int extra) {
        int x = o.getX(), y = o.getY(), z = o.getZ();
        switch (kind) {
            case SiteStructure.CITY: {
                // Footprint plus blend ring and a small margin.
                int r = cityRadius(size) + 5 + cityBlend(size, extra) + 2;
                return new BoundingBox(x - r, y - 24, z - r, x + r, y + 72, z + r);
            }
            case SiteStructure.PORT: {
                // Local frame: negative v is the land side, matching the inland gate at v = -64
                // and the land pad at v -60..-1, while positive v holds the basin.
                int u0 = -66, v0 = -76, u1 = 66, v1 = 56;
                int ya = y - 16, yb = y + 34;
                return turned(x, z, rot, u0, v0, u1, v1, ya, yb);
            }
            case SiteStructure.WARSHIP: {
                // Example: size 2 gives 72 / 2 + 4 = 40 on each side.
                int len = shipLength(size), half = len / 2 + 4;
                return new BoundingBox(x - half, y - 12, z - half, x + half, y + 46, z + half);
            }
            case SiteStructure.SKY: {
                // Reaches down to the ground level stored in extra.
                return new BoundingBox(x - 44, Math.min(extra - 4, y - 40), z - 44, x + 44, y + 36, z + 44);
            }
            case SiteStructure.CAMP: {
                int r = 24;
                return new BoundingBox(x - r, y - 12, z - r, x + r, y + 14, z + r);
            }
            case SiteStructure.LAB: {
                return turned(x, z, rot, -39, -36, 39, 35, y - 18, y + 10 + 20);
            }
            case SiteStructure.WEAPONS: {
                return turned(x, z, rot, -56, -72, 56, 60, y - 20, y + 21 + 18);
            }
            default:
                return new BoundingBox(x - 8, y - 4, z - 8, x + 8, y + 16, z + 8);
        }
    }

    /** Local-frame box rotated about (ox,oz) by rot quarter turns, re-boxed. */
    private static BoundingBox turned(int ox, int oz, int rot, int u0, int v0, int u1, int v1, int ya, int yb) {
        // All four corners are mapped and the result is the min/max over them, so the box is
        // correct for every turn.
        int[][] c = {{u0, v0}, {u1, v1}, {u0, v1}, {u1, v0}};
        int xa = Integer.MAX_VALUE, xb = Integer.MIN_VALUE, za = Integer.MAX_VALUE, zb = Integer.MIN_VALUE;
        for (int[] p : c) {
            int x, z;
            switch (rot & 3) {
                // Maps (u, v) to (-v, u); for example, corner (66, 56) turned once about (0, 0)
                // lands at x = -56, z = 66.
                case 1: x = ox - p[1]; z = oz + p[0]; break;
                case 2: x = ox - p[0]; z = oz - p[1]; break;
                case 3: x = ox + p[1]; z = oz - p[0]; break;
                default: x = ox + p[0]; z = oz + p[1]; break;
            }
            xa = Math.min(xa, x); xb = Math.max(xb, x); za = Math.min(za, z); zb = Math.max(zb, z);
        }
        return new BoundingBox(xa, ya, za, xb, yb, zb);
    }

    @Override
    public List<Pad> pads() {
        // Terrain pads for the ground the builders stand on.
        List<Pad> out = new ArrayList<>();
        switch (kind) {
            case SiteStructure.CITY: {
                int r = cityRadius(size);
                // Radius r + 5 and this blend width match the footprint and blend ring that bounds
                // reserves for the city.
                out.add(Pad.ellipse(x0 + 0.5, z0 + 0.5, r + 5, r + 5, y0, cityBlend(size, extra), 0));
                break;
            }
            case SiteStructure.PORT: {
                // Land slab behind the quay and a lowered water basin in front of it.
                BoundingBox land = turned(x0, z0, rot, -50, -60, 50, -1, 0, 0);
                BoundingBox basin = turned(x0, z0, rot, -46, 3, 46, 46, 0, 0);
                // Converts an inclusive block span to a centre and half-width: x -50..50 at rot 0
                // gives centre x0 + 0.5 and half-width 101 / 2 = 50.5.
                out.add(Pad.rect((land.minX() + land.maxX() + 1) / 2.0, (land.minZ() + land.maxZ() + 1) / 2.0,
                        (land.maxX() - land.minX() + 1) / 2.0, (land.maxZ() - land.minZ() + 1) / 2.0,
                        6, y0, 14, 0));
                out.add(Pad.rect((basin.minX() + basin.maxX() + 1) / 2.0, (basin.minZ() + basin.maxZ() + 1) / 2.0,
                        (basin.maxX() - basin.minX() + 1) / 2.0, (basin.maxZ() - basin.minZ() + 1) / 2.0,
                        10, y0 - 10, 8, 1));
                break;
            }
            case SiteStructure.CAMP: {
                // The blend widens with roughness, from 6 up to a cap of 12.
                out.add(Pad.ellipse(x0 + 0.5, z0 + 0.5, 11, 11, y0, Math.min(12, 6 + extra), 0));
                break;
            }
            case SiteStructure.LAB: {
                BoundingBox yard = turned(x0, z0, rot, -23, -20, 23, 19, 0, 0);
                out.add(Pad.rect((yard.minX() + yard.maxX() + 1) / 2.0, (yard.minZ() + yard.maxZ() + 1) / 2.0,
                        (yard.maxX() - yard.minX() + 1) / 2.0, (yard.maxZ() - yard.minZ() + 1) / 2.0,
                        6, y0, Math.min(16, 8 + extra), 0));
                break;
            }
            case SiteStructure.WEAPONS: {
                BoundingBox yard = turned(x0, z0, rot, -38, -54, 38, 42, 0, 0);
                out.add(Pad.rect((yard.minX() + yard.maxX() + 1) / 2.0, (yard.minZ() + yard.maxZ() + 1) / 2.0,
                        (yard.maxX() - yard.minX() + 1) / 2.0, (yard.maxZ() - yard.minZ() + 1) / 2.0,
                        6, y0, Math.min(18, 10 + extra), 0));
                break;
            }
            case SiteStructure.SKY: {
                // Only faction 1 sky sites get a ground pad, under the mast.
                if (faction == FactionHelper.KANMUSU) {
                    // The pad sits on the ground level held in extra, around the x/z position that
                    // mastPos returns.
                    int[] m = SkyBuilder.mastPos(this);
                    out.add(Pad.rect(m[0] + 0.5, m[1] + 0.5, 6, 6, 3, extra,  8, 0));
                }
                break;
            }
            default: break;
        }
        return out;
    }

    // ---- SiteInfo ----------------------------------------------------------------------------

    @Override public int siteKind() { return SiteStructure.PORT.equals(kind) ? 2 : 1; }
    @Override public int siteFaction() { return faction; }
    /**
     * Only cities count as major; siteKind likewise singles out ports as 2 and treats every other
     * kind as 1.
     */
    @Override public boolean major() { return SiteStructure.CITY.equals(kind); }
    @Override public double centerX() { return x0 + 0.5; }
    @Override public double centerZ() { return z0 + 0.5; }
    @Override public int floor() { return y0; }

    @Override
    public double[] gate(double tx, double tz) {
        if (SiteStructure.PORT.equals(kind)) {
            // Fixed gate 64 blocks inland along the port's axis.
            int du = 0, dv = -64;
            int x, z;
            // Uses the same quarter-turn mapping as turned, so the gate stays on the land side;
            // rot 0 gives (x0, z0 - 64), rot 1 gives (x0 + 64, z0).
            switch (rot & 3) {
                case 1: x = x0 - dv; z = z0 + du; break;
                case 2: x = x0 - du; z = z0 - dv; break;
                case 3: x = x0 + dv; z = z0 - du; break;
                default: x = x0 + du; z = z0 + dv; break;
            }
            return new double[] { x + .5, z + .5 };
        }
        // Otherwise the gate sits just outside the city radius on the side facing the target.
        double dx = tx - centerX(), dz = tz - centerZ();
        double r = cityRadius(size) + 4;
        if (Math.abs(dx) > Math.abs(dz)) return new double[] { centerX() + Math.signum(dx) * r, centerZ() };
        return new double[] { centerX(), centerZ() + Math.signum(dz) * r };
    }

    @Override
    public double keepOut() {
        // Ports use a fixed 58; other kinds use the city radius plus 6, which is 70 or 90
        // depending on size.
        return SiteStructure.PORT.equals(kind) ? 58 : cityRadius(size) + 6;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource rand,
                            BoundingBox chunkBox, ChunkPos cp, BlockPos pivot) {
        // A failing chunk is logged and skipped instead of aborting generation.
        try { postSafe(level, sm, gen, rand, chunkBox, cp, pivot); }
        catch (Throwable e) { LogHelper.info("WARN: " + getClass().getSimpleName() + " skipped a chunk: " + e); }
    }

    private void postSafe(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource rand,
                          BoundingBox chunkBox, ChunkPos cp, BlockPos pivot) {
        // A fresh Build is made for each chunk call, so a builder's whole logic runs once per
        // chunk the box covers; work that only needs to happen once belongs in plan.
        Build b = new Build(level, chunkBox, rand, x0, y0, z0, rot);
        switch (kind) {
            case SiteStructure.CITY: CityBuilder.build(this, b); break;
            case SiteStructure.PORT: PortBuilder.build(this, b); break;
            case SiteStructure.WARSHIP: WarshipBuilder.build(this, b); break;
            case SiteStructure.SKY: SkyBuilder.build(this, b); break;
            case SiteStructure.CAMP: CampBuilder.build(this, b); break;
            case SiteStructure.LAB: LabBuilder.build(this, b); break;
            case SiteStructure.WEAPONS: WeaponsBuilder.build(this, b); break;
            default: break;
        }
    }
}
