/*
 * Lays out a seaside port into a Build region. A Plan drawn from the site seed fixes every random
 * choice of the layout, and build() runs the part builders against it in a fixed order, spawning
 * people last. Coordinates are site-local: u runs along the quay, v is negative inland and
 * positive out into the bay with the quay wall at v=2, and y=-1 is the floor layer. Most builders
 * first ask b.touches whether their footprint meets the region and return if it does not. Later
 * builders overwrite earlier blocks, so the call order in build() shapes the result.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PortBuilder {
	private static final int SEA = -3;
	private static final int BED = -10;

	private PortBuilder() {}

	/**
	 * Footprint from (u0,v0) to (u1,v1) inclusive, with wall height h; Plan fills kind with 0 for
	 * warehouses and 1 for houses.
	 */
	record Box(int u0, int v0, int u1, int v1, int kind, int h) {}

	/** Seed-deterministic layout of the port, skinned by the faction palette. */
	static final class Plan {
		final Palette pal;
		final int[] piers = new int[3];
		final int[] pierLen = new int[3];
		int pierCount;
		final int side;           // ±1: which side the airfield and the tanks take
		final List<Box> warehouses = new ArrayList<>();
		final List<Box> houses = new ArrayList<>();
		/**
		 * Both officeU and yardU are derived from side, so the office lands opposite the airfield
		 * and the container yard opposite the tanks; the crane sits on the airfield's side.
		 */
		final int officeU, craneU, yardU;
		final boolean copper;     // warehouses get weathered copper roofs

		Plan(SitePiece p) {
			// Every draw below comes from this one generator in a fixed order, starting with those
			// Palette takes, so reordering or adding a draw shifts every later value and changes
			// the layout for existing seeds.
			Random r = new Random(p.seed);
			this.pal = new Palette(p.faction, r);

			// piers: two or three, jittered around fixed slots
			this.pierCount = 2 + r.nextInt(2);
			// Three piers sit 30 apart around u=0; two piers sit on either side of the central
			// street.
			int[] slots = pierCount == 3 ? new int[]{-30, 0, 30} : new int[]{-20, 22};
			for (int i = 0; i < pierCount; i++) {
				// Jitter of -2..2, so slot -30 lands anywhere from -32 to -28.
				piers[i] = slots[i] + r.nextInt(5) - 2;
				// Length 20..33 blocks seaward from the quay.
				pierLen[i] = 20 + r.nextInt(14);
			}

			this.side = r.nextBoolean() ? 1 : -1;
			this.copper = r.nextBoolean();

			// warehouses in one row along the road
			for (int u = -46; u < 40; ) {
				int len = 14 + r.nextInt(8);
				// Jumps past the street but keeps the length already drawn: u=-8 with len 14 would
				// reach 6, so the warehouse restarts at 5 and covers 5..19.
				if (u < 4 && u + len > -4) u = 5; // skip the central street
				// Stops before a warehouse would run past u=46, inside the side fences at u=±50.
				if (u + len > 46) break;
				warehouses.add(new Box(u, -20, u + len, -8, 0, 5 + r.nextInt(2)));
				// Leaves a gap of 4..6 blocks before the next warehouse.
				u += len + 4 + r.nextInt(3);
			}

			this.officeU = side > 0 ? -15 : 6;
			this.craneU = side * (10 + r.nextInt(8));
			this.yardU = -side * 32;
			// v takes only -56 and -46, giving four houses: rows -56..-49 and -46..-39, each with
			// one house at u -14..-6 and one at 6..14.
			for (int v = -56; v <= -45; v += 10) { // two rows of bunks on either side of the street
				houses.add(new Box(-14, v, -6, v + 7, 1, 4));
				houses.add(new Box(6, v, 14, v + 7, 1, 4));
			}
		}
	}

	interface At {
		/**
		 * Receives a world position centred on a block column, as computed by at().
		 */
		void at(double x, double y, double z);
	}

	public static void build(SitePiece p, Build b) {
		// The plan depends only on p.seed and p.faction, so every region of the same site derives
		// the same layout.
		Plan pl = p.plan(() -> new Plan(p));
		Palette pal = pl.pal;
		boolean abyss = p.faction == FactionHelper.ABYSSAL;
		// Runs first because it clears y 0..29 over the whole site; anything placed earlier would
		// be erased.
		ground(b, pal);
		quay(b, pal, pl);
		for (int i = 0; i < pl.pierCount; i++) pier(b, pal, pl.piers[i], pl.pierLen[i], abyss);
		breakwater(b, pal, pl.side, abyss);
		for (Box w : pl.warehouses) warehouse(b, pal, w, pl.copper, abyss);
		containers(b, pl.yardU, p.seed);
		crane(b, pl.craneU, abyss);
		tanks(b, pl.side * 38, -44, abyss);
		office(b, pal, pl.officeU, abyss);
		for (Box h : pl.houses) house(b, pal, h, abyss);
		// Runs after ground, so its gate posts at u=±4, v=-60 replace the street lamps that ground
		// put there.
		fence(b, pal);
		airfield(b, pl.side, abyss);
		people(b, p, pl);
	}

	// short runway with a flight station at its end
	private static void airfield(Build b, int side, boolean abyss) {
		int cu = side * 22, v0 = -43;
		if (!b.touches(cu - 4, v0 - 2, cu + 4, v0 + 18)) return;
		BlockState strip = (abyss ? Blocks.POLISHED_BLACKSTONE : Blocks.SMOOTH_STONE).defaultBlockState();
		BlockState mark = (abyss ? Blocks.CONCRETE.red() : Blocks.CONCRETE.white()).defaultBlockState();
		b.columns(cu - 1, v0 - 1, cu + 1, v0 + 16, (u, v) -> {
			// Dashed centre line: on u=cu past v0+1, every third row stays plain, e.g. v0+2 is
			// marked and v0+3 is not.
			b.set(u, -1, v, (u == cu && v > v0 + 1 && Math.floorMod(v - v0, 3) != 0) ? mark : strip);
			for (int y = 0; y < 30; y++) b.air(u, y, v);
		});
		// Set after the columns were cleared, so the station at the inland end of the runway is
		// not erased.
		b.set(cu, 0, v0, ModBlocks.BlockFlightStation.defaultBlockState());
		BlockState lamp = (abyss ? Blocks.SOUL_LANTERN : Blocks.LANTERN).defaultBlockState();
		// Four lamp pairs at v0+2, +6, +10 and +14, three blocks out from the centre line and just
		// off the three-wide strip.
		for (int v = v0 + 2; v <= v0 + 16; v += 4) { // approach lamps flanking the runway
			b.set(cu - 3, 0, v, lamp);
			b.set(cu + 3, 0, v, lamp);
		}
	}

	private static void ground(Build b, Palette pal) {
		b.columns(-50, -60, 50, 1, (u, v) -> {
			// Paved within 3 of the central street and along the front strip v>=-5; elsewhere
			// grass for KANMUSU and coarse dirt otherwise.
			boolean street = Math.abs(u) <= 3 || v >= -5;
			// The hash picks road2 for about one block in nine; Java's % still yields 0 only for
			// exact multiples when negative, e.g. u=0, v=-9 gives -117.
			b.set(u, -1, v, street ? (((u * 7 + v * 13) % 9 == 0) ? pal.road2 : pal.road)
					: (pal.faction == FactionHelper.KANMUSU ? Blocks.GRASS_BLOCK : Blocks.COARSE_DIRT).defaultBlockState());
			b.foundation(u, v, -2, pal.foundation, 14);
			// Reads first and clears only non-air blocks, skipping writes to blocks already empty.
			for (int y = 0; y < 30; y++) { // clear everything above the ground
				BlockState s = b.get(u, y, v);
				if (!s.isAir()) b.air(u, y, v);
			}
			// Posts one block outside the paving at |u|=4, every 10 blocks from v=-10 to -60.
			if (Math.abs(u) == 4 && Math.floorMod(v, 10) == 0 && v < -6) { // street lamps along the street
				b.set(u, 0, v, pal.fence.defaultBlockState());
				b.set(u, 1, v, pal.fence.defaultBlockState());
				b.set(u, 2, v, pal.lamp);
			}
		});
	}

	private static void quay(Build b, Palette pal, Plan pl) {
		// quay wall along the harbour edge
		b.columns(-50, 2, 50, 2, (u, v) -> {
			// Solid wall from y=-10 up, topped by the curb at the floor layer.
			for (int y = -10; y <= -1; y++) b.set(u, y, v, y == -1 ? pal.curb : pal.foundation);
			if (Math.floorMod(u, 6) == 0) b.set(u, 0, v, pal.wallWall.defaultBlockState()); // bollards
			// Ladders at u = -40, -24, -8, 8, 24, 40, on the seaward face at v=3, from y=-4 up to
			// the floor layer.
			if (Math.floorMod(u, 16) == 8) for (int y = -4; y <= -1; y++) b.ladder(u, y, 3, Direction.SOUTH); // ladders into the bay
		});
		b.columns(-50, 0, 50, 1, (u, v) -> b.foundation(u, v, -2, pal.foundation, 12));
		// lamp post with a crossbar at the head of the street
		int a = 0, av = -3;
		b.set(a, 0, av, pal.foundation);
		b.set(a, 1, av, Blocks.IRON_CHAIN.defaultBlockState());
		b.set(a, 2, av, Blocks.IRON_CHAIN.defaultBlockState());
		// Three X-axis basalt blocks form the crossbar, and the lamp stands on its middle.
		b.set(a, 3, av, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.X));
		b.set(a - 1, 3, av, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.X));
		b.set(a + 1, 3, av, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.X));
		b.set(a, 4, av, pal.lamp);
		// Stair seats at u=±3 face the post: the west seat faces east and the east seat faces
		// west.
		for (int du : new int[]{-3, 3}) b.set(a + du, 0, av, Build.stairs(pal.plankStairs, du < 0 ? Direction.EAST : Direction.WEST, false)); // benches on either side
	}

	private static void pier(Build b, Palette pal, int pu, int len, boolean abyss) {
		int v0 = 3, v1 = 3 + len; // runs from the quay into the bay
		BlockState deck = (abyss ? Blocks.CRIMSON_PLANKS : Blocks.SPRUCE_PLANKS).defaultBlockState();
		BlockState pile = Build.axis(abyss ? Blocks.CRIMSON_STEM : Blocks.SPRUCE_LOG, Direction.Axis.Y);
		b.columns(pu - 4, v0, pu + 4, v1 + 3, (u, v) -> {
			int du = u - pu;
			// The last five rows, v1-1..v1+3, widen from 5 blocks (|du|<=2) to 9 (|du|<=4),
			// forming the T-head.
			boolean head = v >= v1 - 1; // T-head widens the end
			if (Math.abs(du) > (head ? 4 : 2)) return;
			b.set(u, -1, v, deck);
			for (int y = 0; y < 4; y++) b.air(u, y, v);
			// Edge means the outermost column at the current width, plus the far end row of the
			// head.
			boolean edge = Math.abs(du) == (head ? 4 : 2) || (head && v == v1 + 3);
			// The stem's railing has a gap every fourth row (v%4==1); the head is railed all
			// round.
			if (edge && (v % 4 != 1 || head)) b.set(u, 0, v, pal.fence.defaultBlockState());
			// Piles stand under edge blocks every fourth row, from y=-10 up to y=-2 under the
			// deck.
			if (edge && Math.floorMod(v, 4) == 0) for (int y = -10; y < -1; y++) b.set(u, y, v, pile);
			// v%8==3 implies v%4==3, so each lamp post stands on a railing block and never in a
			// gap.
			if (edge && Math.floorMod(v, 8) == 3) { // lamps
				b.set(u, 1, v, pal.fence.defaultBlockState());
				b.set(u, 2, v, pal.lamp);
			}
		});
		// Centre of the head, two rows short of its far end.
		b.set(pu, 0, v1 + 2, pal.wallWall.defaultBlockState()); // beacon bollard of the pier
		b.set(pu, 1, v1 + 2, abyss ? Blocks.SOUL_LANTERN.defaultBlockState() : Blocks.SEA_LANTERN.defaultBlockState());
	}

	private static void breakwater(Build b, Palette pal, int side, boolean abyss) {
		// Ellipse centred at (cu, 2) on the quay line, with half-width a=32 along u and half-depth
		// c=42 into the bay.
		double cu = side * 18, a = 32, c = 42; // elliptical arc around the bay, open on one side
		BlockState rubble = (abyss ? Blocks.BLACKSTONE : Blocks.COBBLESTONE).defaultBlockState();
		BlockState rubble2 = (abyss ? Blocks.BASALT : Blocks.MOSSY_COBBLESTONE).defaultBlockState();
		b.columns(-52, 2, 52, 50, (u, v) -> {
			double x = (u - cu) / a, z = (v - 2) / c;
			// Keeps only the half of the ellipse toward side, plus two blocks past its centre; the
			// other half stays open as the mouth.
			if (side * (u - cu) < -2) return; // open mouth
			if (v < 2) return; // only seaward of the quay
			double k = Math.sqrt(x * x + z * z);
			// Approximate distance in blocks from the curve: k is 1 on it, and scaling by the
			// shorter half-axis, 32, turns k=1.05 into 1.6.
			double dist = Math.abs(k - 1) * Math.min(a, c);
			if (dist > 3.2) return;
			// The inner band (up to 1.6) forms the crest at the floor layer; the outer band
			// (1.6..3.2) stops one block lower.
			boolean top = dist <= 1.6;
			// + binds tighter than &, so the sum is masked to two bits and rubble2 is used where
			// that is 0, about one block in four.
			for (int y = -10; y <= (top ? -1 : -2); y++) b.set(u, y, v, ((u * 31 + v * 17 + y & 3) == 0) ? rubble2 : rubble);
			if (top) {
				b.set(u, -1, v, pal.road); // promenade strip on the crest
				for (int y = 0; y < 3; y++) b.air(u, y, v);
			} else if (dist > 2.4 && z > 0.2) {
				b.set(u, -1, v, pal.wall2);
				b.set(u, 0, v, pal.wallWall.defaultBlockState());
			}
		});
		// The far tip of the ellipse, (cu, 44), where k is exactly 1, so the lighthouse stands on
		// the crest.
		int lu = (int) Math.round(cu), lv = (int) Math.round(2 + c);
		lighthouse(b, lu, lv, abyss);
	}

	private static void lighthouse(Build b, int cu, int cv, boolean abyss) {
		int h = 18;
		BlockState a = (abyss ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.CONCRETE.white()).defaultBlockState();
		BlockState c = (abyss ? Blocks.RED_NETHER_BRICKS : Blocks.CONCRETE.red()).defaultBlockState();
		for (int y = -10; y < 0; y++) b.disc(cu, y, cv, 4.2, (abyss ? Blocks.BLACKSTONE : Blocks.STONE_BRICKS).defaultBlockState());
		for (int y = 0; y < h; y++) {
			// Radius falls from 3.6 at y=0 to about 2.6 at y=17.
			double r = 3.6 - y * 0.06; // barely tapered
			// Stripes three blocks tall: y 0..2 use a, 3..5 use c, and so on.
			b.ring(cu, y, cv, r, 1.2, ((y / 3) % 2 == 0) ? a : c);
			b.disc(cu, y, cv, r - 1.2, Blocks.AIR.defaultBlockState());
			// Keeps a solid block behind the ladder on every level, since near the top the tapered
			// ring no longer reaches three blocks out.
			b.set(cu, y, cv - 3, ((y / 3) % 2 == 0) ? a : c);
			b.ladder(cu, y, cv - 2, Direction.SOUTH);
		}
		b.door(cu, 0, cv + 3, abyss ? Blocks.CRIMSON_DOOR : Blocks.SPRUCE_DOOR, Direction.NORTH);
		b.disc(cu, h, cv, 4.2, a); // balcony
		b.ring(cu, h + 1, cv, 4.2, 1, Blocks.IRON_BARS.defaultBlockState());
		for (int y = h + 1; y <= h + 3; y++) b.ring(cu, y, cv, 2.4, 1, (abyss ? Blocks.STAINED_GLASS.red() : Blocks.GLASS).defaultBlockState());
		b.set(cu, h + 1, cv, Blocks.AIR.defaultBlockState()); // clear the centre of the lamp room
		b.set(cu, h + 2, cv, (abyss ? Blocks.SHROOMLIGHT : Blocks.SEA_LANTERN).defaultBlockState());
		b.disc(cu, h + 4, cv, 2.6, c); // lantern roof
		b.set(cu, h + 5, cv, c);
		b.set(cu, h + 6, cv, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
		// Placed again after the balcony disc covered the top of the shaft, so the shaft opens
		// onto the balcony.
		b.ladder(cu, h, cv - 2, Direction.SOUTH);
	}

	private static void warehouse(Build b, Palette pal, Box w, boolean copper, boolean abyss) {
		if (!b.touches(w.u0 - 1, w.v0 - 1, w.u1 + 1, w.v1 + 1)) return;
		// For the plan's 12-deep boxes, r is 6 and the centre row cv is -14.
		int depth = w.v1 - w.v0, r = depth / 2, cv = w.v0 + r;
		BlockState roof = (copper && !abyss) ? Blocks.CUT_COPPER.weathering().weathered().defaultBlockState() : pal.roofBlock;
		for (int u = w.u0; u <= w.u1; u++) for (int v = w.v0; v <= w.v1; v++) {
			boolean end = u == w.u0 || u == w.u1, side = v == w.v0 || v == w.v1;
			b.set(u, -1, v, pal.floor2);
			for (int y = 0; y < w.h; y++) {
				if (!end && !side) { b.air(u, y, v); continue; }
				// A three-wide, three-high opening centred in the v1 wall; it takes precedence
				// over windows.
				boolean door = side && v == w.v1 && Math.abs(u - (w.u0 + w.u1) / 2) <= 1 && y <= 2;
				// Windows on the long walls at y=2 wherever u is a multiple of 3.
				boolean win = y == 2 && !end && (u % 3 == 0);
				b.set(u, y, v, door ? Blocks.AIR.defaultBlockState()
						: win ? pal.window
						: (y == w.h - 1) ? pal.trim : pal.wall2);
			}
			// barrel-vault roof arcing over the depth
			double dz = (double) (v - cv) / Math.max(1, r);
			// Roof follows a flattened half circle: with r=6 the crest is round(4.8)=5 above h at
			// cv, 4 at cv±3 (dz=0.5) and 0 at the side walls.
			int top = w.h + (int) Math.round(r * Math.sqrt(Math.max(0, 1 - dz * dz)) * 0.8);
			// Only the top block gets roof, except on the two end walls, where the whole arc is
			// filled to close the gables.
			for (int y = w.h; y <= top; y++) b.set(u, y, v, (y == top || end) ? roof : Blocks.AIR.defaultBlockState());
		}
		// barrels with composters, a chest, one hanging lantern
		int mid = (w.u0 + w.u1) / 2;
		// Barrels every three blocks, two rows in from the v0 wall, skipping the columns within 1
		// of the door line.
		for (int u = w.u0 + 2; u <= w.u1 - 2; u += 3) {
			if (Math.abs(u - mid) <= 1) continue;
			b.barrel(u, 0, w.v0 + 2, null);
			b.set(u, 1, w.v0 + 2, Blocks.COMPOSTER.defaultBlockState());
		}
		b.chest(w.u0 + 1, 0, w.v1 - 2, Direction.SOUTH, "shincolle:chests/port");
		b.set(mid, w.h - 1, cv, com.brirera.shincolle.worldgen.Build.hanging(pal.lantern));
	}

	private static final Block[] CONTAINERS = {
			Blocks.DYED_TERRACOTTA.red(), Blocks.DYED_TERRACOTTA.blue(), Blocks.DYED_TERRACOTTA.orange(),
			Blocks.DYED_TERRACOTTA.green(), Blocks.DYED_TERRACOTTA.white(), Blocks.DYED_TERRACOTTA.cyan(),
			Blocks.DYED_TERRACOTTA.yellow(), Blocks.DYED_TERRACOTTA.brown()};

	private static void containers(Build b, int cu, long seed) {
		if (!b.touches(cu - 12, -54, cu + 12, -26)) return;
		// Seeded apart from Plan's generator, so container colours and stack heights take no draws
		// from the layout sequence.
		Random r = new Random(seed ^ 0xc047a1L);
		for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
			// Boxes are 6 by 3 at a pitch of 8 along u and 9 along v, covering u cu-11..cu+10 and
			// v -52..-32.
			int u0 = cu - 11 + col * 8, v0 = -52 + row * 9;
			// Stacks of 1 to 3 boxes, each 3 tall, so up to 9 blocks high.
			int stack = 1 + r.nextInt(3);
			for (int k = 0; k < stack; k++) {
				var color = CONTAINERS[r.nextInt(CONTAINERS.length)];
				int y0 = k * 3;
				for (int u = u0; u < u0 + 6; u++) for (int v = v0; v < v0 + 3; v++) for (int y = y0; y < y0 + 3; y++) {
					// Bars on the two lower blocks in the middle of the u0+5 end form the
					// container doors.
					boolean door = u == u0 + 5 && y < y0 + 2 && v == v0 + 1;
					b.set(u, y, v, door ? Blocks.IRON_BARS.defaultBlockState() : color.defaultBlockState());
				}
			}
		}
	}

	private static void crane(Build b, int cu, boolean abyss) {
		if (!b.touches(cu - 4, -6, cu + 4, 18)) return;
		BlockState steel = (abyss ? Blocks.CONCRETE.red() : Blocks.CONCRETE.yellow()).defaultBlockState();
		BlockState steel2 = (abyss ? Blocks.CONCRETE.black() : Blocks.CONCRETE.orange()).defaultBlockState();
		int h = 14;
		// leg frames at ±3, each with two legs along the quay (v)
		for (int du : new int[]{-3, 3}) {
			// Four legs at (cu±3, -4) and (cu±3, 1), h tall, with a steel2 band every fourth block
			// (y=3, 7, 11).
			for (int v : new int[]{-4, 1}) for (int y = 0; y < h; y++) b.set(cu + du, y, v, (y % 4 == 3) ? steel2 : steel);
			for (int v = -4; v <= 1; v++) b.set(cu + du, h, v, steel);
			for (int v = -3; v <= 0; v++) b.set(cu + du, 6, v, steel2); // cross ties
		}
		// v takes only -4 and 1: girders joining the two leg frames at the top of the legs.
		for (int u = cu - 3; u <= cu + 3; u++) for (int v = -4; v <= 1; v += 5) b.set(u, h, v, steel);
		// beam reaching out over the bay, bars along its top
		for (int v = -6; v <= 16; v++) {
			// The beam spans v=-6..16, passing over the quay wall at v=2; the cab placed below
			// overwrites its blocks at v -2..0.
			b.set(cu, h + 1, v, steel);
			if (v % 3 == 0) b.set(cu, h + 2, v, Blocks.IRON_BARS.defaultBlockState());
		}
		// operator's cab
		for (int u = cu - 1; u <= cu + 1; u++) for (int v = -2; v <= 0; v++) for (int y = h + 1; y <= h + 3; y++)
			b.set(u, y, v, (y == h + 2 && u != cu) ? Blocks.GLASS.defaultBlockState() : steel2);
		// hook on a chain
		for (int y = h; y > 2; y--) b.set(cu, y, 13, Blocks.IRON_CHAIN.defaultBlockState());
		// Hook block at y=2 under the chain, which hangs from y=h at v=13 beneath the beam.
		b.set(cu, 2, 13, Blocks.IRON_BLOCK.defaultBlockState());
	}

	private static void tanks(Build b, int cu, int cv, boolean abyss) {
		// Two tanks at cu±5 around (cu, cv); build passes cu=side*38 and cv=-44.
		if (!b.touches(cu - 10, cv - 6, cu + 10, cv + 6)) return;
		BlockState t = (abyss ? Blocks.CONCRETE.gray() : Blocks.CONCRETE.white()).defaultBlockState();
		for (int k : new int[]{-5, 5}) {
			int u = cu + k;
			b.cylinder(u, 0, cv, 3.6, 7, t, false);
			b.disc(u, 7, cv, 2.6, (abyss ? Blocks.POLISHED_BLACKSTONE_SLAB : Blocks.SMOOTH_STONE_SLAB).defaultBlockState());
			// Ladder just outside the 3.6 radius on the cv+4 side, up to the slab ring at y=7.
			for (int y = 0; y < 7; y++) b.ladder(u, y, cv + 4, Direction.SOUTH);
		}
	}

	private static void office(Build b, Palette pal, int u0, boolean abyss) {
		// Shell spans u0..u0+9 and v -34..-25, with solid layers at y=4 and y=9.
		int v0 = -34, w = 9, d = 9, h = 9;
		if (!b.touches(u0 - 1, v0 - 1, u0 + w + 1, v0 + d + 2)) return;
		for (int u = u0; u <= u0 + w; u++) for (int v = v0; v <= v0 + d; v++) {
			boolean edge = u == u0 || u == u0 + w || v == v0 || v == v0 + d;
			b.set(u, -1, v, pal.floor);
			for (int y = 0; y <= h; y++) {
				// Layers 4 and h are solid, trim on the outline and floor inside, forming the loft
				// floor and the roof.
				if (y == 4 || y == h) { b.set(u, y, v, edge ? pal.trim : pal.floor); continue; }
				// Windows at y=2 and y=6 on outline blocks where u+v is even.
				if (edge) b.set(u, y, v, (y == 2 || y == 6) && (u + v) % 2 == 0 ? pal.window : pal.wall);
				else b.air(u, y, v);
			}
		}
		int du = u0 + w / 2;
		b.door(du, 0, v0 + d, pal.door, Direction.NORTH);
		// Ladder in the back corner; the loft floor above it is opened at y=4.
		for (int y = 0; y < 4; y++) b.ladder(u0 + 1, y, v0 + 1, Direction.SOUTH); // loft access
		b.air(u0 + 1, 4, v0 + 1);
		// Runner from v0+2 to the row just inside the door in the v0+d wall.
		for (int v = v0 + 2; v <= v0 + d - 1; v++) b.set(du, 0, v, pal.carpet); // runner from the door
		b.set(du, 0, v0 + 1, Build.stairs(pal.plankStairs, Direction.SOUTH, false));
		b.set(du - 1, 0, v0 + 1, Blocks.LECTERN.defaultBlockState());
		b.chest(du + 1, 0, v0 + 1, Direction.SOUTH, "shincolle:chests/port");
		b.set(du, 3, v0 + 4, com.brirera.shincolle.worldgen.Build.hanging(pal.lantern));
		// flagpole on the roof
		for (int y = h + 1; y <= h + 6; y++) b.set(u0, y, v0, Blocks.IRON_BARS.defaultBlockState());
		// Three flag blocks beside the pole top: two at y=h+6 and one below at y=h+5.
		b.set(u0 + 1, h + 6, v0, pal.flag);
		b.set(u0 + 2, h + 6, v0, pal.flag);
		b.set(u0 + 1, h + 5, v0, pal.flag);
	}

	private static void house(Build b, Palette pal, Box h, boolean abyss) {
		if (!b.touches(h.u0 - 1, h.v0 - 1, h.u1 + 1, h.v1 + 1)) return;
		int ht = h.h;
		for (int u = h.u0; u <= h.u1; u++) for (int v = h.v0; v <= h.v1; v++) {
			boolean edge = u == h.u0 || u == h.u1 || v == h.v0 || v == h.v1;
			b.set(u, -1, v, pal.floor);
			for (int y = 0; y < ht; y++) {
				// Windows at y=1 where u+v is a multiple of 3.
				if (edge) b.set(u, y, v, (y == 1 && (u + v) % 3 == 0) ? pal.window : pal.wall2);
				else b.air(u, y, v);
			}
		}
		int mid = (h.u0 + h.u1) / 2;
		for (int u = h.u0 - 1; u <= h.u1 + 1; u++) { // gable roof
			// dy is the distance to the nearer overhang edge, so the roof climbs one block per
			// column: for u0=-14, u1=-6 it rises from ht at u=-15 and u=-5 to ht+5 at the ridge,
			// u=-10.
			int dy = Math.min(u - (h.u0 - 1), (h.u1 + 1) - u);
			for (int v = h.v0 - 1; v <= h.v1 + 1; v++)
				if (u == mid) b.set(u, ht + dy, v, pal.roofBlock);
				else b.set(u, ht + dy, v, Build.stairs(pal.roofStairs, u < mid ? Direction.EAST : Direction.WEST, false));
		}
		// Houses with negative u0 get their door in the u1 wall and the others in the u0 wall, so
		// every door faces the central street.
		boolean east = h.u0 < 0;
		int du = east ? h.u1 : h.u0;
		b.door(du, 0, (h.v0 + h.v1) / 2, pal.door, east ? Direction.WEST : Direction.EAST);
		b.bed(mid, 0, h.v0 + 1, pal.bed, Direction.NORTH);
		b.set(mid + (east ? -1 : 1), 0, h.v1 - 1, Blocks.CRAFTING_TABLE.defaultBlockState());
		b.set(mid, ht - 1, (h.v0 + h.v1) / 2, com.brirera.shincolle.worldgen.Build.hanging(pal.lantern));
	}

	private static void fence(Build b, Palette pal) {
		BlockState f = pal.faction == FactionHelper.KANMUSU ? pal.fence.defaultBlockState() : pal.wallWall.defaultBlockState();
		// back side with a gate gap at the central street
		b.columns(-50, -60, 50, -60, (u, v) -> {
			// Leaves u -3..3 open as the gate, in line with the central street's paving.
			if (Math.abs(u) <= 3) return;
			b.set(u, 0, v, f);
			b.set(u, 1, v, f);
		});
		// Side fences at u=±50 run from the back row to v=1, just inland of the quay wall.
		for (int su : new int[]{-50, 50}) b.columns(su, -60, su, 1, (u, v) -> {
			b.set(u, 0, v, f);
			b.set(u, 1, v, f);
		});
		// gate posts
		for (int du : new int[]{-4, 4}) {
			for (int y = 0; y < 4; y++) b.set(du, y, -60, pal.pillar);
			b.set(du, 4, -60, pal.lamp);
		}
	}

	private static void people(Build b, SitePiece p, Plan pl) {
		// Values are drawn only when at() actually runs a lambda, so the yaws each spawn gets
		// depend on which earlier spots fall inside this region.
		Random r = new Random(p.seed ^ 0x5eedL);
		int f = p.faction;
		int[][] spots = {{-2, -10}, {2, -24}, {-20, -2}, {24, -2}, {0, -44}, {-30, -30}};
		for (int[] s : spots) at(b, s[0], 0, s[1], (x, y, z) -> Spawns.villager(b.level, f, x, y, z, r.nextFloat() * 360, r));
		for (int i = 0; i < pl.pierCount; i++) {
			int pu = pl.piers[i], k = i;
			// k copies i because a lambda may capture only effectively final locals; with length
			// 20 the soldier stands at v=16 on a stem from 3 to 23.
			at(b, pu, 0, 6 + pl.pierLen[i] / 2, (x, y, z) -> Spawns.soldier(b.level, f, x, y, z, 180, p.seed + k * 13L, 0));
		}
		// Two soldiers just inside the gate at v=-58, each with its own seed offset.
		at(b, -4, 0, -58, (x, y, z) -> Spawns.soldier(b.level, f, x, y, z, 0, p.seed + 101, 1)); // gate pair
		at(b, 4, 0, -58, (x, y, z) -> Spawns.soldier(b.level, f, x, y, z, 0, p.seed + 103, 0));
		at(b, 10, 0, 0, (x, y, z) -> Spawns.guard(b.level, f, x, y, z, 0, r));
		// officeU+4 is the office's door column, and v=-29 lies on the carpet runner inside.
		at(b, pl.officeU + 4, 0, -29, (x, y, z) -> Spawns.captain(b.level, f, x, y, z, 0, r, 40, 0)); // inside the office
	}

	static void at(Build b, int u, int y, int v, At fn) {
		// Spots outside the region are skipped, so a spawn happens only when the region contains
		// its spot.
		if (!b.inside(u, y, v)) return;
		BlockPos pos = b.at(u, y, v);
		// Centres the position on the block in x and z; y stays at the block's base.
		fn.at(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
	}

}
