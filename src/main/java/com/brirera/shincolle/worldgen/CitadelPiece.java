/*
 * Generates one walled citadel as a single structure piece. The constructor derives square-grid or
 * round geometry from the size and the low bit of the code, then lays out the outbuildings from
 * the seed, so a piece rebuilt from saved tags plans the same town. During generation postProcess
 * walks the footprint columns that fall in the current chunk, fills a foundation under each and
 * asks a per-variant geometry function for the block at every height from -1 to 34. That function
 * is pure in local coordinates, so chunks can be drawn in any order. Afterwards furnish fills the
 * hall cache and tags outbuilding chests with loot tables, and spawnEntities places villagers,
 * soldiers, guards and captains, each only where its spot lies in the chunk's box. The same object
 * also reports a terrain pad for grading and answers road-network queries about its centre, gates
 * and clearance.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.block.BlockCommandPost;
import com.brirera.shincolle.compat.LegacyLoot;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.LogHelper;
import com.brirera.shincolle.worldgen.road.SiteInfo;
import com.brirera.shincolle.worldgen.terrain.Pad;
import com.brirera.shincolle.worldgen.terrain.PadProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/*
 * A walled citadel: an outer curtain wall with towers and gates set around a
 * small town - a headquarters hall or keep, barracks, armory, mess hall, yards,
 * watchtowers and houses along streets. The variant chooses a square grid or a
 * round layout; the faction chooses the palette.
 *
 * Everything is authored in local coordinates and placed by absolute block
 * position; the pads keep the footprint graded.
 */
public class CitadelPiece extends StructurePiece implements PadProvider, SiteInfo
{
    /**
     * Height of the curtain wall: courses are solid from y 0 to 7 with trim at 0 and 7, and the
     * crenellations and walk lamps sit on this level; square corner towers put their watch deck at
     * WALL_H + 4.
     */
    private static final int WALL_H = 8;       // top wall-walk, local y
    /**
     * Side of each square corner tower; a column belongs to a tower when both its x and z lie
     * within this many blocks of an edge.
     */
    private static final int TOWER = 7;        // corner tower footprint
    /**
     * Roof level of the square corner towers, where their floodlight sits, and the deck level of
     * the round towers, whose floodlight is one block higher.
     */
    private static final int TOWER_H = 13;

    private final int faction;
    private final int size;
    private final int side;
    private final int variant;
    /**
     * Padding used by pads() and by the bounding box; see blendOf for how it follows from the
     * code.
     */
    private final int blend;
    /**
     * Raw code as passed in: its low bit selects the variant and its higher bits set the blend,
     * and it is saved whole so both can be rebuilt.
     */
    private final int code;
    /**
     * Seeds the plot shuffle and the entity spawns; the plan is recomputed from it rather than
     * saved, so it must stay unchanged for the town to come out the same after a reload.
     */
    private final long seed;
    /**
     * World position of local (0, 0, 0): the north-west corner of the footprint at floor level,
     * which local y 0 builds on.
     */
    private final int x0, y0, z0;

    // grid-city plan, in local coordinates
    private final int cell;                    // grid pitch, blocks
    /**
     * Number of whole cells that fit between the 8-block wall zones on each side; leftover blocks
     * are split as margins through grid0.
     */
    private final int n;                       // grid cells per side
    private final int grid0;                   // local origin of grid cell (0,0)
    /**
     * Square headquarters footprint: hqX and hqZ are its local corner (always equal), hqS its side
     * and hqFloors its storey count, each storey being 5 blocks high.
     */
    private final int hqX, hqZ, hqS, hqFloors; // headquarters hall

    /**
     * Outbuildings chosen by plan or planRound in the constructor; the geometry, furnishing and
     * spawning code read them, and nothing adds to them after construction.
     */
    private final List<Building> buildings = new ArrayList<>();

    /**
     * Blocks for this piece's faction, built once.
     */
    private final Palette p;

    // round-variant geometry
    private final double cr, wallR, keepR, ringR;
    /**
     * YARD and WATCHTOWER get their own geometry in building(); the other kinds share a one-storey
     * shell and differ only in ground-floor furniture.
     */
    private enum Kind { BARRACKS, ARMORY, YARD, MESS, WATCHTOWER, HOUSE }

    /** A building to plan: footprint origin + side, with an interior to furnish. */
    private record Building(Kind kind, int x, int z, int s, boolean flip) {}

    public CitadelPiece(final BlockPos origin, final int faction, final int size, final long seed, final int code)
    {
        // The box reaches 14 blocks below the floor for the foundation fill and 34 above for the
        // tallest geometry, and blend + 6 blocks outward so the pad's 3-block overhang plus the
        // blend width fits inside.
        super(ModStructures.CITADEL_PIECE, 0, box(origin, size, blendOf(code)));
        this.faction = faction;
        this.size = size;
        this.seed = seed;
        this.code = code;
        // Low bit of the code: 1 builds the round layout, 0 the square grid.
        this.variant = code & 1;
        this.blend = blendOf(code);
        this.x0 = origin.getX();
        this.y0 = origin.getY();
        this.z0 = origin.getZ();
        this.side = CitadelStructure.sideOf(size);

        // Grid layout: each cell is one building plus a 2-block margin on each side, whose outer
        // block becomes street (see isRoad); a cell is 15 blocks at size 1 and 13 otherwise.
        final int b  = (size == 1 ? 11 : 9); // standard building side
        final int pitch = b + 4;             // street on both sides
        this.cell = pitch;
        final int inner  = side - 16;        // wall to wall
        this.n = inner / pitch;
        this.grid0 = 8 + (inner - n * pitch) / 2;

        // headquarters occupies the centre
        final int c = n / 2;
        // The hall covers the 3x3 centre cells of a large citadel or the single centre cell
        // otherwise, with the same 2-block inset as other buildings; at size 1 hqS = 3 * 15 - 4 =
        // 41.
        if (size == 1)
        {
            // central hall spans three cells
            hqX = grid0 + ((c - 1) * pitch) + 2;
            hqS = 3 * pitch - 4;
            hqFloors = 3;
        }
        else
        {
            hqX = grid0 + (c * pitch) + 2;
            hqS = pitch - 4;
            hqFloors = 2;
        }
        // The grid is symmetric in x and z, so the hall sits on the diagonal and its z corner
        // equals its x corner.
        hqZ = hqX;

        // round geometry
        this.cr = side / 2.0;              // centre of the footprint
        // Round layout: the wall line is 1.5 blocks in from the footprint edge, and ringR lies
        // midway between the keep and the wall's inner face at wallR - 3. With side 81 at size 0:
        // cr 40.5, wallR 39, keepR 7.5, ringR (7.5 + 36) / 2 = 21.75.
        this.wallR = side / 2.0 - 1.5;
        this.keepR = (size == 1) ? 11.5 : 7.5;
        this.ringR = (keepR + wallR - 3.0) / 2.0;

        this.p = new Palette(faction);
        // Planning reads the geometry fields set above, so it must come after them.
        if (variant == 1) this.planRound(); else this.plan();
    }

    /**
     * Rebuilds a saved piece through the main constructor; the stored code is read back from the
     * Variant key, so variant, blend and the seed-driven plan all come out as before, and missing
     * keys default to zero.
     */
    public CitadelPiece(final CompoundTag tag)
    {
        this(new BlockPos(tag.getIntOr("X0", 0), tag.getIntOr("Y0", 0), tag.getIntOr("Z0", 0)),
                tag.getIntOr("Faction", 0), tag.getIntOr("Size", 0), tag.getLongOr("Seed", 0L),
                tag.getIntOr("Variant", 0));
    }

    /**
     * Blend grows by 0.8 per step of code >> 1 from 14, truncated and capped at 36: code 10 gives
     * 14 + 4 = 18, and any code of 56 or more gives 36.
     */
    private static int blendOf(final int code)
    {
        return Math.min(36, 14 + (int) ((code >> 1) * 0.8));
    }

    private static BoundingBox box(final BlockPos o, final int size, final int blend)
    {
        final int s = CitadelStructure.sideOf(size);
        final int m = blend + 6;
        return new BoundingBox(o.getX() - m, o.getY() - 14, o.getZ() - m,
                o.getX() + s + m - 1, o.getY() + 34, o.getZ() + s + m - 1);
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext ctx, final CompoundTag tag)
    {
        tag.putInt("X0", x0);
        tag.putInt("Y0", y0);
        tag.putInt("Z0", z0);
        tag.putInt("Faction", faction);
        tag.putInt("Size", size);
        tag.putLong("Seed", seed);
        tag.putInt("Variant", code);
    }

    /**
     * One grading pad centred on the footprint, reaching 3 blocks past it on each side at floor
     * height y0: an ellipse for the round variant and a rectangle for the grid, both using the
     * piece's blend.
     */
    @Override
    public List<Pad> pads()
    {
        final double h = side / 2.0;
        return variant == 1
                ? List.of(Pad.ellipse(x0 + h, z0 + h, h + 3, h + 3, y0, blend, 0))
                : List.of(Pad.rect(x0 + h, z0 + h, h + 3, h + 3, 6.0, y0, blend, 0));
    }

    // -- SiteInfo: the citadel is also a named destination on the road network --

    @Override public int siteKind() { return 0; }
    /**
     * Site data for the road network: the footprint centre and the floor height; only size 1
     * citadels count as major.
     */
    @Override public int siteFaction() { return faction; }
    @Override public boolean major() { return size == 1; }
    @Override public double centerX() { return x0 + side / 2.0; }
    @Override public double centerZ() { return z0 + side / 2.0; }
    @Override public int floor() { return y0; }

    /** The gate on whichever side faces the target. */
    @Override
    public double[] gate(final double tx, final double tz)
    {
        // Picks the wall whose axis dominates the direction to the target and returns a point 3
        // blocks outside it on the centre line, where the gates are cut. Example: centre (100,
        // 100) and target (150, 120) give |dx| 50 over |dz| 20, so the east gate at x 100 + side /
        // 2 + 3. Ties go to the north or south gate, and a target at the centre yields signum 0
        // and returns the centre itself.
        final double dx = tx - centerX();
        final double dz = tz - centerZ();
        final double r = side / 2.0 + 3.0; // just outside the wall
        return Math.abs(dx) > Math.abs(dz)
                ? new double[]{centerX() + Math.signum(dx) * r, centerZ()}
                : new double[]{centerX(), centerZ() + Math.signum(dz) * r};
    }

    /**
     * Radius around the centre that roads keep clear of, one block beyond the gate points.
     */
    @Override
    public double keepOut() { return side / 2.0 + 4.0; }

    // -- planning --

    /** Building kinds assigned in turn to the shuffled plots. */
    private static final Kind[] ORDER = {
            Kind.BARRACKS, Kind.ARMORY, Kind.YARD, Kind.HOUSE, Kind.MESS, Kind.WATCHTOWER,
            Kind.HOUSE, Kind.BARRACKS, Kind.HOUSE, Kind.YARD, Kind.ARMORY, Kind.HOUSE,
            Kind.MESS, Kind.HOUSE, Kind.BARRACKS, Kind.WATCHTOWER, Kind.HOUSE, Kind.HOUSE,
            Kind.YARD, Kind.HOUSE, Kind.BARRACKS, Kind.HOUSE };

    /**
     * Grid plan: lists every cell not taken by the hall or by the avenue south of it, shuffles
     * them with a Random seeded from the piece seed, and gives the k-th plot ORDER[k mod 22].
     * Example: n = 5 at size 0 leaves 25 - 1 hall - 2 avenue cells = 22 plots, exactly one pass
     * through ORDER.
     */
    private void plan()
    {
        final Random r = new Random(seed);
        final int c = n / 2;
        final List<int[]> cells = new ArrayList<>();
        for (int i = 0; i < n; i++)
        {
            for (int j = 0; j < n; j++)
            {
                // On a large citadel the 3x3 hall block can already contain avenue cells, so both
                // tests may exclude the same cell.
                final boolean hq = size == 1
                        ? Math.abs(i - c) <= 1 && Math.abs(j - c) <= 1
                        : (i == c && j == c);
                final boolean plaza = i == c && j > c; // central avenue south of the hall
                if (!hq && !plaza) cells.add(new int[]{i, j});
            }
        }
        // A java.util.Random with a fixed seed gives the same order every time, which a reloaded
        // piece relies on since the buildings are never stored.
        Collections.shuffle(cells, r);

        final int b = cell - 4;
        for (int k = 0; k < cells.size(); k++)
        {
            final int[] ij = cells.get(k);
            // Each building starts 2 blocks inside its cell and is cell - 4 wide, leaving the
            // street and verge around it.
            buildings.add(new Building(ORDER[k % ORDER.length],
                    grid0 + ij[0] * cell + 2, grid0 + ij[1] * cell + 2, b, false));
        }
    }

    /** Round town: buildings in rings about the keep, between the four axis roads. */
    private void planRound()
    {
        // Round plan: plot centres on one ring, or two on a large citadel, at the four diagonals
        // so they fall between the axis roads, plus eight more on the large outer ring. Plots are
        // shuffled, take their kind from ORDER by shuffled index, and are dropped if they would
        // touch one already accepted.
        final Random r = new Random(seed);
        final int b = (size == 1) ? 11 : 9;
        final List<int[]> slots = new ArrayList<>();
        // Large citadels put two rings either side of ringR, half a building plus 3 away; small
        // ones use one ring just outside it, e.g. 21.75 + 4.5 + 2 = 28.25 for side 81.
        final double[] rings = (size == 1)
                ? new double[]{ ringR - b / 2.0 - 3, ringR + b / 2.0 + 3 }
                : new double[]{ ringR + b / 2.0 + 2 };
        for (final double rr : rings)
        {
            for (int q = 0; q < 4; q++)
            {
                // quadrant centres, on the diagonals
                final double a = Math.PI / 4 + q * Math.PI / 2;
                // Plot origin is the rounded centre minus b / 2 in integer division, so a 9-block
                // plot starts 4 blocks before its centre.
                final int cx = (int) Math.round(cr + Math.cos(a) * rr);
                final int cz = (int) Math.round(cr + Math.sin(a) * rr);
                slots.add(new int[]{ cx - b / 2, cz - b / 2 });
            }
            // large citadels add two more plots beside each diagonal, on the
            // outer ring only
            if (size == 1)
            {
                // Only the outer of the two rings exceeds ringR; its extra plots sit 0.42 rad
                // either side of each diagonal, giving 4 + 4 + 8 = 16 candidates at size 1 and 4
                // at other sizes.
                if (rr > ringR) for (int q = 0; q < 4; q++) for (final int s : new int[]{-1, 1})
                {
                    final double a = Math.PI / 4 + q * Math.PI / 2 + s * 0.42;
                    final int cx = (int) Math.round(cr + Math.cos(a) * rr);
                    final int cz = (int) Math.round(cr + Math.sin(a) * rr);
                    slots.add(new int[]{ cx - b / 2, cz - b / 2 });
                }
            }
        }
        Collections.shuffle(slots, r);
        for (int k = 0; k < slots.size(); k++)
        {
            final int[] s = slots.get(k);
            // buildings on the south half are mirrored so their doors face the centre
            final boolean flip = s[1] + b / 2.0 > cr;
            final Building nb = new Building(ORDER[k % ORDER.length], s[0], s[1], b, flip);
            // skip any that would touch an already placed building
            boolean ok = true;
            for (final Building o : buildings)
            {
                // Footprints widened by one block must not overlap, so an accepted plot keeps at
                // least one clear column from every other, and plots meeting edge to edge are
                // rejected. A rejected plot still uses up its ORDER entry.
                if (nb.x < o.x + o.s + 1 && o.x < nb.x + nb.s + 1 && nb.z < o.z + o.s + 1 && o.z < nb.z + nb.s + 1) ok = false;
            }
            if (ok) buildings.add(nb);
        }
    }

    /**
     * Any throwable from drawing, furnishing or spawning is logged and the rest of that chunk's
     * work is abandoned, leaving whatever was already placed.
     */
    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager sm, final ChunkGenerator gen,
                            final RandomSource rand, final BoundingBox chunkBox, final ChunkPos cp, final BlockPos pivot)
    {
        try
        {
        postSafe(level, sm, gen, rand, chunkBox, cp, pivot);
        }
        catch (Throwable th)
        {
            LogHelper.info("WARN: " + getClass().getSimpleName() + " skipped a chunk: " + th);
        }
    }

    /**
     * Draws the citadel's share of one chunk; the loops clip x and z to both the chunk box and the
     * footprint, so each column is written only by the chunk that holds it.
     */
    private void postSafe(final WorldGenLevel level, final StructureManager sm, final ChunkGenerator gen,
                          final RandomSource rand, final BoundingBox chunkBox, final ChunkPos cp, final BlockPos pivot)
    {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Math.max(chunkBox.minX(), x0); x <= Math.min(chunkBox.maxX(), x0 + side - 1); x++)
        {
            for (int z = Math.max(chunkBox.minZ(), z0); z <= Math.min(chunkBox.maxZ(), z0 + side - 1); z++)
            {
                final int lx = x - x0;
                final int lz = z - z0;
                // Round variant: columns beyond the wall radius plus 0.6 are left untouched,
                // trimming the square footprint to a disc.
                if (variant == 1 && Math.hypot(lx + 0.5 - cr, lz + 0.5 - cr) > wallR + 0.6) continue;
                // foundation: extend fill down until natural ground is reached
                foundation:
                for (int ly = -2; ly >= -12; ly--)
                {
                    // The foundation runs down from y0 - 2 (y0 - 1 comes from the geometry) for at
                    // most 11 blocks, replacing air, fluids and replaceable blocks until it meets
                    // a block that is not air, holds no fluid and cannot be replaced.
                    pos.set(x, y0 + ly, z);
                    final BlockState st = level.getBlockState(pos);
                    if (!st.isAir() && st.getFluidState().isEmpty() && !st.canBeReplaced()) break foundation;
                    level.setBlock(pos, p.foundation, 2);
                }
                // Heights -1 to 34 match the top of the box; a null from the geometry keeps the
                // existing block, while air clears it.
                for (int ly = -1; ly <= 34; ly++)
                {
                    final BlockState st = (variant == 1) ? stateRound(lx, ly, lz) : state(lx, ly, lz);
                    if (st != null)
                    {
                        pos.set(x, y0 + ly, z);
                        // Flag 2 sends the change to clients without neighbour updates, so
                        // connecting blocks are queued below to have their shapes settled against
                        // their neighbours later.
                        level.setBlock(pos, st, 2);
                        // connecting blocks are marked for post-processing so
                        // their shapes link up with their neighbours
                        if (st.getBlock() instanceof FenceBlock || st.getBlock() instanceof IronBarsBlock
                                || st.getBlock() instanceof StairBlock || st.getBlock() instanceof WallBlock)
                            level.getChunk(pos).markPosForPostProcessing(pos.immutable());
                    }
                }
            }
        }
        // Furnishing runs after this chunk's blocks are set, so the cache chest replaces the floor
        // drawn there and the loot pass finds the chests drawn above; both act only on positions
        // inside chunkBox.
        furnish(level, chunkBox, rand);
        spawnEntities(level, chunkBox);
    }

    // -- geometry: a pure function of local position, one column at a time.

    /** The block at one local column/height, or null to leave the world as is. */
    private BlockState state(final int lx, final int ly, final int lz)
    {
        final int s = side;
        // A column lies in a tower band when it is within TOWER of the west or east edge (cx) or
        // of the north or south edge (cz); both together mean a corner tower.
        final boolean cx = lx < TOWER || lx >= s - TOWER;
        final boolean cz = lz < TOWER || lz >= s - TOWER;

        // corner towers (drawn over the wall ends)
        if (cx && cz)
        {
            // u and v count inward from the nearest edges, so a single tower() plan serves all
            // four corners, mirrored.
            final int u = lx < TOWER ? lx : s - 1 - lx;
            final int v = lz < TOWER ? lz : s - 1 - lz;
            return tower(u, ly, v);
        }

        // curtain wall ring
        if (lx < 2 || lx >= s - 2 || lz < 2 || lz >= s - 2) return wall(lx, ly, lz);

        // headquarters
        if (lx >= hqX && lx < hqX + hqS && lz >= hqZ && lz < hqZ + hqS)
            return headquarters(lx - hqX, ly, lz - hqZ);

        // other buildings
        final BlockState bs = inBuilding(lx, ly, lz);
        // NONE means no building covers the column; a null from a building still means leave the
        // world as it is, so the two are kept apart.
        if (bs != NONE) return bs;

        return ground(lx, ly, lz);
    }

    /**
     * Sentinel only: compared by identity, and state() and stateRound() fall back to ground()
     * instead of returning it.
     */
    private static final BlockState NONE = Blocks.STRUCTURE_VOID.defaultBlockState();

    /**
     * Returns the block from the first listed building whose footprint holds the column, in that
     * building's local coordinates, or NONE.
     */
    private BlockState inBuilding(final int lx, final int ly, final int lz)
    {
        for (final Building b : buildings)
        {
            if (lx < b.x || lx >= b.x + b.s || lz < b.z || lz >= b.z + b.s) continue;
            if (!b.flip) return building(b, lx - b.x, ly, lz - b.z);
            // far-side building: mirror the plan so its door faces the other way
            final BlockState st = building(b, lx - b.x, ly, b.s - 1 - (lz - b.z));
            // Mirror.LEFT_RIGHT swaps north and south facings, so doors, beds, chests and stairs
            // follow the flipped layout; a null passes through unchanged.
            return st == null ? null : st.mirror(Mirror.LEFT_RIGHT);
        }
        return NONE;
    }

    /** Gate centred on each wall (ns walls run along x, ew along z). */
    private boolean gate(final int lx, final int lz)
    {
        // A gate is the 3 columns centred on s / 2 across the 2-thick wall on each side; e.g. s 81
        // gives columns 39 to 41.
        final int s = side;
        final boolean ns = (lz >= s - 2 || lz < 2) && Math.abs(lx - s / 2) <= 1;
        final boolean ew = (lx >= s - 2 || lx < 2) && Math.abs(lz - s / 2) <= 1;
        return ns || ew;
    }

    private BlockState wall(final int lx, final int ly, final int lz)
    {
        final int s = side;
        final boolean gate = gate(lx, lz);

        // Under the gate the floor is road, so the passage is paved.
        if (ly == -1) return gate ? p.road : p.wall;
        // gate passage: paved floor, open archway up to the lintel at y=3
        if (gate && ly <= 2)
        {
            // Only the outermost wall layer holds the closed fence gate, at y 0, facing the wall's
            // outward side; the rest of the 3-high opening is air.
            final boolean outerEdge = lz == s - 1 || lz == 0 || lx == s - 1 || lx == 0;
            if (outerEdge)
            {
                // closed gate doors on the outer threshold
                final Direction f = lz == s - 1 ? Direction.SOUTH : lz == 0 ? Direction.NORTH
                        : (lx == 0 ? Direction.WEST : Direction.EAST);
                return ly == 0
                        ? p.gate.setValue(FenceGateBlock.FACING, f)
                                .setValue(FenceGateBlock.OPEN, false).setValue(FenceGateBlock.IN_WALL, false)
                        : Blocks.AIR.defaultBlockState();
            }
            return Blocks.AIR.defaultBlockState();
        }
        if (gate && ly == 3) return p.trim; // lintel
        // Above the lintel the gate columns fall through to solid wall, so the wall runs unbroken
        // over the arch.
        if (ly < WALL_H)
        {
            return (ly == 0 || ly == WALL_H - 1) ? p.trim : p.wall;
        }
        final boolean outer = lx == 0 || lx == s - 1 || lz == 0 || lz == s - 1;
        // Crenellations fill every other block of the outer face by (lx + lz) parity; the inner
        // part stays open as the wall walk, with lamps where lx + lz is a multiple of 16.
        if (ly == WALL_H && outer && ((lx + lz) & 1) == 0) return p.wall;       // ramparts
        if (ly == WALL_H && !outer && (lx + lz) % 16 == 0) return p.lamp;       // walk lamps
        return Blocks.AIR.defaultBlockState();
    }

    private BlockState tower(final int u, final int ly, final int v)
    {
        final int t = TOWER;
        // u and v run from 0 to 6; the shell is the outer ring and the core the centre column (3,
        // 3).
        final boolean shell = u == 0 || v == 0 || u == t - 1 || v == t - 1;
        final boolean core = u == 3 && v == 3;
        if (ly == -1) return p.wall;
        // floodlight on top
        if (ly == TOWER_H && u == 3 && v == 3) return Build.floodlight(false);
        // Nothing stands above TOWER_H; that level is a checker of shell blocks with the
        // floodlight on the core.
        if (ly > TOWER_H) return Blocks.AIR.defaultBlockState();
        if (ly == TOWER_H) // crenellated roof ring
            return shell && ((u + v) & 1) == 0 ? p.wall : Blocks.AIR.defaultBlockState();
        // Watch deck at y 12, with (1, 1) left open as the hatch above the ladder shaft.
        if (ly == WALL_H + 4) // watch deck
            return shell ? p.trim : ((u == 1 && v == 1) ? Blocks.AIR.defaultBlockState() : p.floor);
        if (shell)
        {
            // Arrow slits: iron bars on the middle row of each face every 4 blocks up, at y 2, 6
            // and 10.
            if (ly % 4 == 2 && (u == (t - 1) / 2 || v == (t - 1) / 2)) return p.bars; // slits
            return ly == 0 ? p.trim : p.wall;
        }
        // hollow interior: ladder shaft at (1,1)
        if (u == 1 && v == 1)
            return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        // The core is open above y 0, where it holds a lamp.
        if (ly == 0 && core) return p.lamp;
        return Blocks.AIR.defaultBlockState();
    }

    private BlockState ground(final int lx, final int ly, final int lz)
    {
        final boolean road = isRoad(lx, lz);
        // Road surfaces mix in road2 where (7lx + 13lz) mod 5 is 0, a fixed pattern; e.g. (5, 0)
        // gives 35, so road2.
        if (ly == -1) return road ? (((lx * 7 + lz * 13) % 5 == 0) ? p.road2 : p.road) : p.ground;
        // lamp posts along streets (never flush against a building facade -
        // the doorstep must stay clear of props)
        final boolean post = !road && (lx + lz) % 18 == 0 && !beforeDoor(lx, lz)
                && (isRoad(lx + 1, lz) || isRoad(lx - 1, lz) || isRoad(lx, lz + 1) || isRoad(lx, lz - 1));
        // A post stands on a non-road column beside a road where lx + lz is a multiple of 18, away
        // from any doorstep; multiples of 36 get a 4-high pole topped by a floodlight at y 4, the
        // others a post with a lamp at y 1. E.g. (9, 9) sums to 18 and gets a lamp post, (18, 18)
        // sums to 36 and gets a floodlight.
        if (post)
        {
            // occasional floodlight pole among the lamps
            final boolean flood = (lx + lz) % 36 == 0;
            if (ly == 0 || (flood && ly <= 3)) return p.post;
            if (ly == 1 && !flood) return p.lamp;
            if (ly == 4 && flood) return Build.floodlight(false);
        }
        // sparse flowers / weeds for life
        if (ly == 0 && !road)
        {
            // A plant grows where (31lx + 17lz) mod 23 is 0; since the post test returns first at
            // y 0, a post column never gets a plant.
            final int h = (lx * 31 + lz * 17) % 23;
            if (h == 0) return p.plant;
        }
        return ly >= 0 ? Blocks.AIR.defaultBlockState() : null;
    }

    /** True on the columns directly outside a building's centre door. */
    private boolean beforeDoor(final int lx, final int lz)
    {
        // Marks the two columns in front of a centre door so no lamp post blocks it. Round
        // buildings open south, or north when flipped, so the two columns lie on that side; the
        // grid checks the hall's south door and each building's south door.
        if (variant == 1)
        {
            for (final Building b : buildings)
            {
                // far-side buildings open northward
                final int dz = b.flip ? b.z - 1 : b.z + b.s;
                if (lx == b.x + b.s / 2 && (lz == dz || lz == (b.flip ? dz - 1 : dz + 1))) return true;
            }
            return false;
        }
        if (lx == hqX + hqS / 2 && (lz == hqZ + hqS || lz == hqZ + hqS + 1)) return true;
        for (final Building b : buildings)
        {
            if (lx == b.x + b.s / 2 && (lz == b.z + b.s || lz == b.z + b.s + 1)) return true;
        }
        return false;
    }

    /** True for the local-coordinate street grid: avenue, gate approaches, ring, grid. */
    private boolean isRoad(final int lx, final int lz)
    {
        final int s = side;
        if (variant == 1) return isRoadRound(lx, lz);
        // outside the ring
        if (lx < 2 || lz < 2 || lx >= s - 2 || lz >= s - 2) return false;
        // central avenue south from the hall
        if (Math.abs(lx - s / 2) <= 1 && lz > hqZ) return true;
        // gate approaches
        if (Math.abs(lx - s / 2) <= 1 && (lz < 8 || lz > s - 9)) return true;
        if (Math.abs(lz - s / 2) <= 1 && (lx < 8 || lx > s - 9)) return true;
        // inner ring road
        if (lx >= 7 && lx <= s - 8 && (lz == 7 || lz == s - 8)) return true;
        if (lz >= 7 && lz <= s - 8 && (lx == 7 || lx == s - 8)) return true;
        // grid streets between city cells
        final int gx = lx - grid0, gz = lz - grid0;
        // Beyond the grid area the cell test does not apply.
        if (gx < 0 || gz < 0 || gx >= n * cell || gz >= n * cell) return false;
        // Within the grid the first and last line of each cell are street; with cell 13 these are
        // offsets 0 and 12, a building fills 2 to 10, and offsets 1 and 11 stay as ground.
        final int mx = gx % cell, mz = gz % cell;
        return mx == 0 || mz == 0 || mx == cell - 1 || mz == cell - 1;
    }

    /**
     * Roof level of the hall: 10 for two storeys, 15 for three.
     */
    private int hqHeight()
    {
        return hqFloors * 5;
    }

    /**
     * Local (u, v) in the hall runs from 0 to hqS - 1; storeys repeat every 5 blocks as fy = ly
     * mod 5, with fy 4 as the slab or trim band.
     */
    private BlockState headquarters(final int u, final int ly, final int v)
    {
        final int h = hqHeight();
        final int s = hqS, m = s / 2;
        final boolean edge = u == 0 || v == 0 || u == s - 1 || v == s - 1;
        final boolean corner = (u == 0 || u == s - 1) && (v == 0 || v == s - 1);
        if (ly == -1) return edge ? p.trim : p.floor;
        // Nothing stands above h + 6: parapet at h + 1, pole up to h + 5, flag at h + 4 and h + 5.
        if (ly > h + 6) return Blocks.AIR.defaultBlockState();
        if (ly == h) return p.roof;

        // parapet and flagpole
        if (ly > h)
        {
            if (edge && ly == h + 1) return ((u + v) & 1) == 0 ? p.trim : Blocks.AIR.defaultBlockState();
            if (u == m && v == m) return ly <= h + 5 ? p.pole : Blocks.AIR.defaultBlockState();
            // Flag: a 3-wide, 2-high field east of the pole along the centre row.
            if (ly >= h + 4 && ly <= h + 5 && v == m && u > m && u <= m + 3) return p.flag;
            return Blocks.AIR.defaultBlockState();
        }

        final int fy = ly % 5;

        // Corners are full-height pillars; the rest of the edge is wall with doors, windows and
        // bands.
        if (corner) return p.pillar;
        if (edge)
        {
            // doors centred on all four sides
            if (((v == s - 1 || v == 0) && u == m) || ((u == s - 1 || u == 0) && v == m))
            {
                if (ly <= 1)
                {
                    // each door faces into the hall
                    final Direction f = v == s - 1 ? Direction.NORTH : v == 0 ? Direction.SOUTH
                            : (u == 0 ? Direction.EAST : Direction.WEST);
                    return p.door.setValue(DoorBlock.FACING, f)
                            .setValue(DoorBlock.HALF, ly == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER)
                            .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
                }
            }
            // Two columns flank the south door up to y 2; elsewhere the walls take trim on each fy
            // 4 band and windows on fy 2 and 3 where (u + v) mod 3 is 1.
            if (v == s - 1 && Math.abs(u - m) == 1 && ly <= 2) return p.pillar; // entrance columns
            if (fy == 4) return p.trim;
            if ((fy == 2 || fy == 3) && ((u + v) % 3) == 1) return p.window;
            return p.building;
        }

        // Interior slab on each fy 4 level, with the ladder shaft kept open at (1, 1) and ceiling
        // lights where u and v are both 3 mod 5, e.g. (3, 3), (3, 8) and (8, 8).
        if (fy == 4) // floor/ceiling band + ladder
        {
            if (u == 1 && v == 1)
                return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
            return (u % 5 == 3 && v % 5 == 3) ? p.ceilingLight : p.floor;
        }

        // interior
        if (u == 1 && v == 1)
            return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        // Ground-floor throne room on the north side: the command post at v 1 behind the throne at
        // v 2, which faces south toward the south door, and a carpet row at v 3 with a runner down
        // the centre line from there.
        if (ly == 0)
        {
            if (u == m && v == 2) // throne facing the door
                return p.throne.setValue(StairBlock.FACING, Direction.SOUTH);
            if (u == m && v == 1) return BlockCommandPost.of(faction);
            if (u == m + 3 && v == 1) return ModBlocks.BlockHealingCapsule.defaultBlockState();
            // flanking pillars + carpet runner to the throne
            if ((u == m - 1 || u == m + 1) && v == 2) return p.pillar;
            if (Math.abs(u - m) <= 2 && v == 3) return p.carpet;
            if (u == m && v > 3) return p.carpet;
        }
        if (ly == 1 && (u == m - 1 || u == m + 1) && v == 2) return p.lamp; // lamp on each pillar
        // carpet in the centre of the upper floors
        if (fy == 0 && ly > 0 && Math.abs(u - m) <= 2 && Math.abs(v - m) <= 2) return p.carpet;
        // Lamps stand at the four inner corners, (2, 2) to (s - 3, s - 3), on every storey's floor
        // level.
        if (fy == 0 && (u == 2 || u == s - 3) && (v == 2 || v == s - 3)) return p.lamp;
        // Large hall only: columns where u and v are both 4 mod 8, skipping the centre band; with
        // hqS 41 and m 20 these are u 4, 12, 28, 36 and v 4, 12, 20, 28, 36, rising between the
        // slabs.
        if (size == 1 && (u % 8 == 4) && (v % 8 == 4) && Math.abs(u - m) > 3)
            return p.pillar; // interior columns of the large hall
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * Shared one-storey outbuilding: floor at -1, walls from 0 to 4, roof at 5, parapet at 6.
     * Yards and watchtowers take over the whole plot, and the other kinds differ only in what y 0
     * holds.
     */
    private BlockState building(final Building b, final int u, final int ly, final int v)
    {
        final int s = b.s;
        final int m = s / 2;
        if (b.kind == Kind.YARD) return yard(s, u, ly, v);
        if (b.kind == Kind.WATCHTOWER) return watchtower(s, u, ly, v);
        final int floors = 1;
        final int h = floors * 5;
        final boolean edge = u == 0 || v == 0 || u == s - 1 || v == s - 1;
        final boolean corner = (u == 0 || u == s - 1) && (v == 0 || v == s - 1);
        if (ly == -1) return p.floor;
        if (ly > h + 1) return Blocks.AIR.defaultBlockState();
        if (ly == h) return edge ? p.trim : p.roof;
        if (ly == h + 1) return edge && ((u + v) & 1) == 0 ? p.trim : Blocks.AIR.defaultBlockState();
        if (corner) return p.pillar;
        if (edge)
        {
            // door centred on the south wall
            if (v == s - 1 && u == m && ly <= 1)
                return p.door.setValue(DoorBlock.FACING, Direction.NORTH)
                        .setValue(DoorBlock.HALF, ly == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER)
                        .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
            // Windows on y 2 and 3 where (u + v) mod 3 is 1; a trim band tops the walls at y 4.
            if ((ly == 2 || ly == 3) && ((u + v) % 3) == 1) return p.window;
            return ly == 4 ? p.trim : p.building;
        }
        // Apart from the centre lamp at y 4, only the ground floor carries furniture and
        // everything else inside is air.
        if (ly == 4 && u == m && v == m) return p.lamp; // single centre lamp
        if (ly != 0) return Blocks.AIR.defaultBlockState();
        switch (b.kind)
        {
            // Bunks: a bed on each odd column against the north wall, head at v 1 and foot at v 2,
            // both halves facing north so they join into one bed.
            case BARRACKS:
                // bunks along the back wall
                if (v <= 2 && (u % 2) == 1 && u < s - 1)
                    return p.bed.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH)
                            .setValue(BedBlock.PART, v == 1 ? BedPart.HEAD : BedPart.FOOT);
                // Chests in the south corners; furnish looks for these exact positions, mirrored
                // for flipped plots.
                if (v == s - 2 && (u == 1 || u == s - 2))
                    return Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH);
                if (v == m && u == 1) return Blocks.CRAFTING_TABLE.defaultBlockState();
                return Blocks.AIR.defaultBlockState();
            // North-wall row: anvil, smithing table and grindstone from the west, blast furnace at
            // the east end, barrels in between.
            case ARMORY:
                if (v == 1)
                {
                    if (u == 1) return Blocks.ANVIL.defaultBlockState();
                    if (u == 2) return Blocks.SMITHING_TABLE.defaultBlockState();
                    if (u == 3) return Blocks.GRINDSTONE.defaultBlockState();
                    if (u == s - 2) return Blocks.BLAST_FURNACE.defaultBlockState();
                    return Blocks.BARREL.defaultBlockState();
                }
                // Barrel racks along both side walls; only the west corner at (1, s - 2) gets a
                // chest, and the east corner stays air.
                if ((u == 1 || u == s - 2) && v > 1 && v < s - 2) return Blocks.BARREL.defaultBlockState();
                if (v == s - 2 && u == 1)
                    return Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH);
                return Blocks.AIR.defaultBlockState();
            case MESS:
                if (v == 1 && u == 1) return Blocks.SMOKER.defaultBlockState();
                if (v == 1 && u == 2) return Blocks.BARREL.defaultBlockState();
                if (v == 1 && u == 3) return Blocks.CAULDRON.defaultBlockState();
                // Two rows of fence posts serve as tables, on odd v from 3 to s - 3, one column
                // either side of the centre.
                if (v >= 3 && v <= s - 3 && (u == m - 1 || u == m + 1) && (v % 2 == 1))
                    return p.fence; // fence-post tables
                return Blocks.AIR.defaultBlockState();
            // Single bed in the north-west corner, workstation and crafting table along the east
            // wall, flower pot in the south-west corner.
            default: // HOUSE
                if (u == 1 && v <= 2) // bed
                    return p.bed.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH)
                            .setValue(BedBlock.PART, v == 1 ? BedPart.HEAD : BedPart.FOOT);
                if (u == s - 2 && v == 1)
                {
                    return workstation(b);
                }
                if (u == s - 2 && v == 2) return Blocks.CRAFTING_TABLE.defaultBlockState();
                if (u == 1 && v == s - 2) return Blocks.FLOWER_POT.defaultBlockState();
                return Blocks.AIR.defaultBlockState();
        }
    }

    /** The house's workstation, picked from the house's position. */
    private BlockState workstation(final Building b)
    {
        final Block[] w = { Blocks.LECTERN, Blocks.CARTOGRAPHY_TABLE, Blocks.FLETCHING_TABLE,
                Blocks.COMPOSTER, Blocks.BREWING_STAND, Blocks.LOOM, Blocks.STONECUTTER,
                Blocks.SMOKER, Blocks.BARREL };
        // Picks one of nine blocks from a hash of the plot corner, so each plot's choice is fixed,
        // and floorMod keeps the index in range for either sign. Example: x 10 and z 25 give 310 +
        // 425 = 735, and 735 mod 9 = 6, a stonecutter.
        return w[Math.floorMod(b.x * 31 + b.z * 17, w.length)].defaultBlockState();
    }

    /** Training yard: fenced earth with training dummies. */
    private BlockState yard(final int s, final int u, final int ly, final int v)
    {
        // Square yard over the whole plot: road rim and coarse dirt underfoot, a fence ring at y 0
        // and dummies inside.
        final boolean edge = u == 0 || v == 0 || u == s - 1 || v == s - 1;
        if (ly == -1) return edge ? p.road : Blocks.COARSE_DIRT.defaultBlockState();
        if (ly > 3) return Blocks.AIR.defaultBlockState();
        // Fence connections are set by hand: side fences (u 0 or s - 1) link north and south
        // except at their ends, front and back fences link west and east except at their ends, and
        // the two posts beside the gate do not link toward it. E.g. corner (0, 0) links only south
        // and east.
        if (ly == 0 && edge)
        {
            // gate gap on the south side
            if (v == s - 1 && u == s / 2) return p.gate.setValue(FenceGateBlock.FACING, Direction.SOUTH);
            // each side connects along the fence line, stopping at the gate
            return p.fence.setValue(FenceBlock.NORTH, (u == 0 || u == s - 1) && v > 0)
                    .setValue(FenceBlock.SOUTH, (u == 0 || u == s - 1) && v < s - 1)
                    .setValue(FenceBlock.WEST, (v == 0 || v == s - 1) && u > 0 && !(v == s - 1 && u == s / 2 + 1))
                    .setValue(FenceBlock.EAST, (v == 0 || v == s - 1) && u < s - 1 && !(v == s - 1 && u == s / 2 - 1));
        }
        // Edge columns above the fence are open; inside, dummies stand where u and v are both 1
        // mod 3, a 3x3 set at 1, 4 and 7 for both plot sizes.
        if (edge) return Blocks.AIR.defaultBlockState();
        // training dummies (hay, target, pumpkin head) on a 3-grid
        if (v % 3 == 1 && u % 3 == 1)
        {
            if (ly == 0) return Blocks.HAY_BLOCK.defaultBlockState();
            if (ly == 1) return Blocks.TARGET.defaultBlockState();
            if (ly == 2) return Blocks.PUMPKIN.defaultBlockState();
        }
        return Blocks.AIR.defaultBlockState();
    }

    /** Stone watchtower with a ladder shaft and a lit deck. */
    private BlockState watchtower(final int s, final int u, final int ly, final int v)
    {
        // A 5x5 tower centred on the plot (du and dv within 2 of the centre); the rest of the plot
        // is ground and air.
        final int c = s / 2;
        final int du = Math.abs(u - c);
        final int dv = Math.abs(v - c);
        if (ly == -1) return (du <= 2 && dv <= 2) ? p.floor : p.ground;
        if (du > 2 || dv > 2) return ly >= 0 ? Blocks.AIR.defaultBlockState() : null;
        final boolean shell = du == 2 || dv == 2;
        // Deck at 14 with the ladder hatch at (c - 1, c - 1), crenellations and a centre lamp at
        // 15, and nothing above 16.
        final int top = 14;
        if (ly > top + 2) return Blocks.AIR.defaultBlockState();
        if (ly == top) // watch deck with hatch
            return (u == c - 1 && v == c - 1)
                    ? Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH)
                    : p.floor;
        if (ly == top + 1) // crenellations
            return shell && ((u + v) & 1) == 0 ? p.wall
                    : (u == c && v == c ? p.lamp : Blocks.AIR.defaultBlockState());
        if (ly == top + 2) return Blocks.AIR.defaultBlockState();
        if (shell)
        {
            // ground-floor entry only, south side
            if (v == c + 2 && u == c && ly <= 1)
                return p.door.setValue(DoorBlock.FACING, Direction.NORTH)
                        .setValue(DoorBlock.HALF, ly == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
            // Shell: the south door at (c, c + 2), bars on the centre line of each face at y 2, 6
            // and 10, and pillars at the four shell corners.
            if (ly % 4 == 2 && (du == 0 || dv == 0)) return p.bars;
            return (du == 2 && dv == 2) ? p.pillar : p.wall;
        }
        if (u == c - 1 && v == c - 1)
            return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        return Blocks.AIR.defaultBlockState();
    }

    // -- round-variant geometry (coords: distance from centre) --

    /** distance from the circle centre for a column centre. */
    private double rd(final int lx, final int lz)
    {
        // Measuring from column centres (+0.5) keeps the shapes symmetric about cr whether side is
        // odd or even.
        return Math.hypot(lx + 0.5 - cr, lz + 0.5 - cr);
    }

    /** True near the four axes (gate bearings). */
    private boolean axis(final int lx, final int lz)
    {
        // Bands up to 1.6 blocks from either centre line; they mark the four gate openings in the
        // wall and the axis streets.
        return Math.abs(lx + 0.5 - cr) <= 1.6 || Math.abs(lz + 0.5 - cr) <= 1.6;
    }

    /**
     * Round-layout street test by distance d from the centre: nothing within 2.5 of the wall line,
     * axis streets from the keep outward, a 3-wide ring about ringR, and the yard band from keepR
     * - 0.5 to keepR + 2.5 around the keep. With ringR 21.75 the ring covers d 20.25 to 23.25.
     */
    private boolean isRoadRound(final int lx, final int lz)
    {
        final double d = rd(lx, lz);
        if (d > wallR - 2.5) return false; // no streets along the wall
        if (axis(lx, lz) && d >= keepR - 0.5) return true; // axis streets
        if (Math.abs(d - ringR) <= 1.5) return true; // town ring
        return d > keepR - 0.5 && d < keepR + 2.5; // keep yard
    }

    /**
     * Round-variant block at one local column and height; towers are tested first so they cut
     * through the wall band and anything inside it.
     */
    private BlockState stateRound(final int lx, final int ly, final int lz)
    {
        final double d = rd(lx, lz);

        // eight towers sit just inside the wall
        for (int k = 0; k < 8; k++)
        {
            // Towers stand at pi/8 plus multiples of pi/4, midway between an axis and a diagonal,
            // so the gate axes fall between towers; their centres sit 1.5 inside the wall line and
            // they reach 3.6 blocks out.
            final double a = k * Math.PI / 4 + Math.PI / 8;
            final double tx = cr + Math.cos(a) * (wallR - 1.5);
            final double tz = cr + Math.sin(a) * (wallR - 1.5);
            final double td = Math.hypot(lx + 0.5 - tx, lz + 0.5 - tz);
            if (td <= 3.6) return roundTower(td, ly, lx + 0.5 - tx, lz + 0.5 - tz);
        }

        // The wall band is 3 blocks wide inside wallR, plus whatever postSafe lets through up to
        // wallR + 0.6.
        if (d > wallR - 3.0) return roundWall(lx, ly, lz, d);
        if (d <= keepR) return keep(lx, ly, lz, d);

        // town ring: furnished buildings, else streets
        final BlockState bs = inBuilding(lx, ly, lz);
        if (bs != NONE) return bs;
        return ground(lx, ly, lz);
    }

    /**
     * Round gates are open arches with no fence gate: road underfoot, air from y 0 to 2, a trim
     * lintel at 3 and solid wall above.
     */
    private BlockState roundWall(final int lx, final int ly, final int lz, final double d)
    {
        final boolean gate = axis(lx, lz);
        if (ly == -1) return gate ? p.road : p.wall;
        // gate passage on the four axes
        if (gate && ly <= 3) return ly == 3 ? p.trim : Blocks.AIR.defaultBlockState();
        if (ly < WALL_H) return (ly == 0 || ly == WALL_H - 1) ? p.trim : p.wall;
        // Crenellations stand on the outermost 0.8 of the wall; the inner part is the walk, with
        // lamps where lx + lz is a multiple of 16.
        final boolean outer = d > wallR - 0.8;
        if (ly == WALL_H && outer && ((lx + lz) & 1) == 0) return p.wall;
        if (ly == WALL_H && !outer && (lx + lz) % 16 == 0) return p.lamp;
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * du and dv are offsets from the tower centre and td their length. A shell from 2.4 to 3.6
     * surrounds a centre column, a ladder and open rooms; the deck is at TOWER_H with the
     * floodlight on the column top one level higher.
     */
    private BlockState roundTower(final double td, final int ly, final double du, final double dv)
    {
        final boolean shell = td > 2.4;
        // ladder shaft beside the central column
        final boolean ladder = du > 0.5 && du <= 1.5 && Math.abs(dv) < 0.5;
        // Facing east, the ladder leans on the centre column to its west, one block east of the
        // tower centre.
        final BlockState lad = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST);
        if (ly == -1) return p.wall;
        if (ly > TOWER_H + 1) return Blocks.AIR.defaultBlockState();
        if (ly == TOWER_H + 1 && td < 0.75) return Build.floodlight(false);
        // Crenels alternate by the parity of the floored offsets; + binds before &, so this is
        // (floor du + floor dv) & 1.
        if (ly == TOWER_H + 1)
            return shell && ((int) Math.floor(du) + (int) Math.floor(dv) & 1) == 0 ? p.wall : Blocks.AIR.defaultBlockState();
        if (ly == TOWER_H) return shell ? p.trim : (ladder ? lad : p.floor); // watch deck
        // Slits in the shell face north and south (|du| < 0.8), every 4 blocks up.
        if (shell)
            return ly % 4 == 2 && Math.abs(du) < 0.8 ? p.bars : p.wall;
        if (td < 0.75) return p.pillar; // column
        if (ladder) return lad;
        // A lamp stands at y 0 on the south side of the inner room, 1.8 to 2.3 from the centre.
        return ly == 0 && td > 1.8 && td < 2.3 && dv > 1.0 ? p.lamp : Blocks.AIR.defaultBlockState();
    }

    /** The domed keep hall at the centre of the round citadel. */
    private BlockState keep(final int lx, final int ly, final int lz, final double d)
    {
        // Domed keep: drum walls up to h, a half-ellipsoid dome above with a pole and lamp on top,
        // and storeys every 5 blocks inside; h is 15 at size 1 and 10 otherwise.
        final int floors = (size == 1) ? 3 : 2;
        final int h = floors * 5;
        final double du = lx + 0.5 - cr;
        final double dv = lz + 0.5 - cr;
        // The shell is the outer 1.2 blocks of the keep disc; the door test cuts 2-high openings
        // where it crosses the axes.
        final boolean shell = d > keepR - 1.2;
        final boolean door = shell && (Math.abs(du) < 1.0 || Math.abs(dv) < 1.0) && ly >= 0 && ly <= 1;
        if (ly == -1) return shell ? p.trim : p.floor;
        if (ly > h) // dome
        {
            final double dy = ly - h;
            final double ry = keepR * 0.8; // dome rise
            // Dome radius at height dy follows an ellipse with rise ry = 0.8 keepR, outer = keepR
            // * sqrt(1 - (dy / ry)^2). The skin spans from the smaller of outer - 1.3 and the next
            // layer's radius - 0.7 up to outer + 0.3, so steep top layers get wide rings with no
            // gaps. With keepR 7.5 and dy 3: ry 6, outer 6.50, above 5.59, skin d from 4.89 to
            // 6.80.
            final double outer = keepR * Math.sqrt(Math.max(0, 1 - (dy / ry) * (dy / ry)));
            final double above = dy + 1 > ry ? 0
                    : keepR * Math.sqrt(Math.max(0, 1 - ((dy + 1) / ry) * ((dy + 1) / ry)));
            if (outer > 0 && d <= outer + 0.3 && d > Math.min(outer - 1.3, above - 0.7)) return p.roof; // dome skin
            // pole and lamp at the dome apex
            if (d < 1.0 && dy >= keepR * 0.8 - 1 && dy <= keepR * 0.8 + 3)
                return dy > keepR * 0.8 + 2 ? p.lamp : p.pole;
            // Inside the dome curve the column is cleared, and outside it null keeps the existing
            // blocks. The apex pole runs up to dy = ry + 2 with the lamp above it, so with ry 6
            // the lamp is at dy 9, while the lowest pole rows can still be covered by the skin.
            return d <= outer ? Blocks.AIR.defaultBlockState() : null;
        }
        if (ly == h) return shell ? p.trim : p.floor;
        final int fy = ly % 5;
        if (shell)
        {
            if (door) return Blocks.AIR.defaultBlockState();
            // Windows on fy 2 and 3 fill alternate 15-degree sectors where round(angle * 12 / pi)
            // is even; an odd negative sector gives -1 and so stays wall.
            if (fy == 4) return p.trim;
            // banded window around the drum
            if ((fy == 2 || fy == 3) && ((int) Math.round(Math.atan2(dv, du) * 12 / Math.PI) % 2 == 0))
                return p.window;
            return p.building;
        }
        // upper floor slabs with a centre light and a hall ladder
        final boolean ladder = Math.abs(dv) < 0.6 && du < -(keepR - 2.6) && du > -(keepR - 1.6);
        // Ladder column on the west side just inside the shell, du between -(keepR - 1.6) and
        // -(keepR - 2.6), facing east; it passes through every slab.
        if (fy == 4 && ly < h)
            return ladder ? Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST)
                    : (Math.abs(du) < 1.0 && Math.abs(dv) < 1.0 ? p.ceilingLight : p.floor);
        if (ladder)
            return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST);
        // Ground floor: throne north of the centre facing south, command post one block further
        // north, healing capsule 2 east of the post, and carpet in a disc of radius 2.4 plus a
        // cross along both axes. Sconces stand near the wall where round(angle * 4 / pi) is odd,
        // the diagonal sectors, with floorMod keeping negative sectors right.
        if (ly == 0)
        {
            if (Math.abs(du) < 0.6 && dv > -3.6 && dv < -2.4) // throne
                return p.throne.setValue(StairBlock.FACING, Direction.SOUTH);
            if (Math.abs(du) < 0.6 && dv > -4.6 && dv <= -3.6) return BlockCommandPost.of(faction);
            if (Math.abs(du - 2) < 0.6 && dv > -4.6 && dv <= -3.6) return ModBlocks.BlockHealingCapsule.defaultBlockState();
            // central nave carpet
            if (d < 2.4 || Math.abs(du) < 0.6 || Math.abs(dv) < 0.6) return p.carpet;
        }
        // wall sconces between windows
        if (ly == 0 && d > keepR - 2.4 && Math.floorMod((int) Math.round(Math.atan2(dv, du) * 4 / Math.PI), 2) == 1)
            return p.lamp;
        return Blocks.AIR.defaultBlockState();
    }

    // -- interior furnishing and population --

    private boolean inside(final BoundingBox box, final int lx, final int ly, final int lz)
    {
        // Tests a local position against a chunk box after shifting it by the origin.
        return box.isInside(new BlockPos(x0 + lx, y0 + ly, z0 + lz));
    }

    private BlockPos at(final int lx, final int ly, final int lz)
    {
        return new BlockPos(x0 + lx, y0 + ly, z0 + lz);
    }

    /** The hall's local centre: keep centre, or headquarters centre. */
    private int[] hall()
    {
        // (int) cr truncates, so the centre 40.5 of an 81-wide footprint becomes column 40.
        return variant == 1 ? new int[]{ (int) cr, (int) cr }
                : new int[]{ hqX + hqS / 2, hqZ + hqS / 2 };
    }

    /**
     * Runs in every chunk, and each placement first checks the chunk box, so a chest is written
     * only by the chunk whose box holds it.
     */
    private void furnish(final WorldGenLevel level, final BoundingBox box, final net.minecraft.util.RandomSource rand)
    {
        // HQ cache beside the command post
        final int[] h = hall();
        // Cache chest: 2 east of the hall centre, on row hqZ + 2 of the square hall (the throne
        // row) or 3 north of the keep centre.
        final int clx = h[0] + 2;
        final int clz = variant == 1 ? h[1] - 3 : hqZ + 2;
        if (inside(box, clx, 0, clz))
        {
            final BlockPos cp = at(clx, 0, clz);
            level.setBlock(cp, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH), 2);
            // The chest is set first so its block entity exists when it is filled; the instanceof
            // test skips filling if none is there.
            final BlockEntity be = level.getBlockEntity(cp);
            if (be instanceof ChestBlockEntity chest)
            {
                int slot = 0;
                // Four fixed slots: 16 to 47 grudge, 8 to 23 abyssium and 16 to 47 ammo drawn from
                // rand, then one commander log.
                chest.setItem(slot++, new ItemStack(ModItems.GRUDGE.get(), 16 + rand.nextInt(32)));
                chest.setItem(slot++, new ItemStack(ModItems.ABYSSIUM.get(), 8 + rand.nextInt(16)));
                chest.setItem(slot++, new ItemStack(ModItems.AMMO.get(), 16 + rand.nextInt(32)));
                chest.setItem(slot, new ItemStack(ModItems.CommanderLog, 1));
            }
        }
        // barracks and armory chests get village loot tables
        for (final Building b : buildings)
        {
            if (b.kind != Kind.BARRACKS && b.kind != Kind.ARMORY) continue;
            // Both south-corner positions are tried, and the instanceof check keeps the loot table
            // off the armory's empty east corner; flipped plots have their chests mirrored to v 1.
            for (final int u : new int[]{1, b.s - 2})
            {
                final int vz = b.flip ? b.z + 1 : b.z + b.s - 2;
                final BlockPos cp = at(b.x + u, 0, vz);
                // Armories get the weaponsmith table and barracks the armorer table, with the id
                // passed through LegacyLoot.key to the loot-table call.
                if (box.isInside(cp) && level.getBlockEntity(cp) instanceof ChestBlockEntity)
                    RandomizableContainer.setBlockEntityLootTable(level, rand, cp,
                            LegacyLoot.key(b.kind == Kind.ARMORY ? "minecraft:chests/village/village_weaponsmith"
                                    : "minecraft:chests/village/village_armorer"));
            }
        }
    }

    /**
     * Runs once per chunk like furnish, with every spot checked against the box. The Random is
     * rebuilt from the seed on each call and drawn from only for spawns inside this chunk, so a
     * villager's yaw depends on which others share its chunk.
     */
    private void spawnEntities(final WorldGenLevel level, final BoundingBox box)
    {
        final Random r = new Random(seed ^ 0x5eed);
        final int f = faction;
        // one villager in each house and mess hall
        for (final Building b : buildings)
        {
            if (b.kind != Kind.HOUSE && b.kind != Kind.MESS) continue;
            final int lx = b.x + b.s / 2;
            final int lz = b.z + b.s / 2;
            if (!inside(box, lx, 0, lz)) continue;
            final BlockPos bp = at(lx, 0, lz);
            Spawns.villager(level, f, bp.getX() + 0.5, bp.getY(), bp.getZ() + 0.5, r.nextFloat() * 360.0F, r);
        }
        // soldiers spread over barracks, yards, armories and the north/south gates
        final int count = (size == 1) ? 16 : 7;
        // Soldier spots: one just south of each barracks, yard and armory centre, plus one inside
        // the south gate and one inside the north gate.
        final List<int[]> spots = new ArrayList<>();
        for (final Building b : buildings)
        {
            if (b.kind != Kind.BARRACKS && b.kind != Kind.YARD && b.kind != Kind.ARMORY) continue;
            spots.add(new int[]{ b.x + b.s / 2, b.z + b.s / 2 + 1 });
        }
        spots.add(new int[]{ side / 2 + 2, side - 6 });
        spots.add(new int[]{ side / 2 + 2, 5 });
        // Soldiers are dealt round-robin over the spots, each pass shifted one block east. With 7
        // soldiers and 3 spots: k 0 to 2 at offset 0, k 3 to 5 at offset 1, and k 6 at offset 2 on
        // the first spot.
        for (int k = 0; k < count && !spots.isEmpty(); k++)
        {
            final int[] sp = spots.get(k % spots.size());
            final int lx = sp[0] + k / spots.size();
            final int lz = sp[1];
            if (!inside(box, lx, 0, lz)) continue;
            final BlockPos bp = at(lx, 0, lz);
            // Each soldier gets seed + k; the last argument is 1 only for the first soldier of a
            // large citadel.
            Spawns.soldier(level, f, bp.getX() + 0.5, bp.getY(), bp.getZ() + 0.5, 0, seed + k,
                    k == 0 && size == 1 ? 1 : 0);
        }
        // guards at the north and south gates
        final int[][] guards = { { side / 2 - 3, side - 5 }, { side / 2 + 3, 4 } };
        // Two guards, one by the south gate and one by the north gate, 3 blocks to opposite sides
        // of the centre line.
        for (final int[] g : guards)
        {
            if (!inside(box, g[0], 0, g[1])) continue;
            final BlockPos bp = at(g[0], 0, g[1]);
            Spawns.guard(level, f, bp.getX() + 0.5, bp.getY(), bp.getZ() + 0.5, 0, r);
        }
        // captains: one in the hall/keep, more at large citadels
        final int[] h = hall();
        // The captain count comes from its own Random rebuilt from the seed on each call, so every
        // chunk agrees: 1 to 3 at size 1, otherwise 1.
        final int captains = (size == 1) ? 1 + new Random(seed ^ 0xca97).nextInt(3) : 1;
        for (int k = 0; k < captains; k++)
        {
            // Several captains stand 3 apart starting 3 west of the hall centre: two give offsets
            // -3 and 0, three give -3, 0 and 3; the row is hqZ + 4 in the hall or one north of the
            // keep centre.
            final int lx = h[0] + ((captains == 1) ? 0 : (k - 1) * 3);
            final int lz = variant == 1 ? h[1] - 1 : hqZ + 4;
            if (!inside(box, lx, 0, lz)) continue;
            final BlockPos cp = at(lx, 0, lz);
            Spawns.captain(level, f, cp.getX() + 0.5, cp.getY(), cp.getZ() + 0.5, 0, seed ^ 0xca97, k,
                    size == 1 ? 60 : 30, size == 1 ? 2 : 0);
        }
    }

    /** Per-faction surface set. */
    private static final class Palette
    {
        /**
         * Block states for each surface role; bed is kept as a Block because its facing and part
         * are set at each placement.
         */
        final BlockState wall, trim, building, pillar, roof, floor, window, road, road2, ground,
                foundation, lamp, post, fence, gate, door, bars, carpet, flag, pole, plant, ceilingLight, throne;
        final net.minecraft.world.level.block.Block bed;

        Palette(final int faction)
        {
            // Only FactionHelper.KANMUSU gets the stone and concrete set; every other faction
            // value falls through to the blackstone set.
            if (faction == FactionHelper.KANMUSU)
            {
                // allied base: stone brick, white and blue concrete, quartz,
                // light-blue glass
                wall = Blocks.STONE_BRICKS.defaultBlockState();
                trim = Blocks.CONCRETE.blue().defaultBlockState();
                building = Blocks.CONCRETE.white().defaultBlockState();
                pillar = Blocks.QUARTZ_PILLAR.defaultBlockState();
                roof = Blocks.SMOOTH_STONE.defaultBlockState();
                floor = Blocks.SPRUCE_PLANKS.defaultBlockState();
                window = Blocks.STAINED_GLASS.lightBlue().defaultBlockState();
                road = Blocks.POLISHED_ANDESITE.defaultBlockState();
                road2 = Blocks.STONE_BRICKS.defaultBlockState();
                ground = Blocks.GRASS_BLOCK.defaultBlockState();
                foundation = Blocks.STONE.defaultBlockState();
                lamp = Blocks.LANTERN.defaultBlockState();
                post = Blocks.SPRUCE_FENCE.defaultBlockState();
                fence = Blocks.SPRUCE_FENCE.defaultBlockState();
                gate = Blocks.SPRUCE_FENCE_GATE.defaultBlockState();
                door = Blocks.SPRUCE_DOOR.defaultBlockState();
                bars = Blocks.IRON_BARS.defaultBlockState();
                carpet = Blocks.CARPET.blue().defaultBlockState();
                flag = Blocks.WOOL.blue().defaultBlockState();
                pole = Blocks.IRON_BARS.defaultBlockState();
                plant = Blocks.POPPY.defaultBlockState();
                ceilingLight = Blocks.SEA_LANTERN.defaultBlockState();
                throne = Blocks.QUARTZ_STAIRS.defaultBlockState();
                bed = Blocks.BED.white();
            }
            else
            {
                // enemy fortress: blackstone, red nether brick, red banners,
                // soul lanterns
                wall = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                trim = Blocks.RED_NETHER_BRICKS.defaultBlockState();
                building = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                pillar = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
                roof = Blocks.BLACKSTONE.defaultBlockState();
                floor = Blocks.CRIMSON_PLANKS.defaultBlockState();
                window = Blocks.STAINED_GLASS.red().defaultBlockState();
                road = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                road2 = Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                ground = Blocks.COARSE_DIRT.defaultBlockState();
                foundation = Blocks.BLACKSTONE.defaultBlockState();
                lamp = Blocks.SOUL_LANTERN.defaultBlockState();
                post = Blocks.CRIMSON_FENCE.defaultBlockState();
                fence = Blocks.CRIMSON_FENCE.defaultBlockState();
                gate = Blocks.CRIMSON_FENCE_GATE.defaultBlockState();
                door = Blocks.CRIMSON_DOOR.defaultBlockState();
                bars = Blocks.IRON_BARS.defaultBlockState();
                carpet = Blocks.CARPET.red().defaultBlockState();
                flag = Blocks.WOOL.red().defaultBlockState();
                pole = Blocks.IRON_BARS.defaultBlockState();
                plant = Blocks.DEAD_BUSH.defaultBlockState();
                ceilingLight = Blocks.SHROOMLIGHT.defaultBlockState();
                throne = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState();
                bed = Blocks.BED.red();
            }
        }
    }
}
