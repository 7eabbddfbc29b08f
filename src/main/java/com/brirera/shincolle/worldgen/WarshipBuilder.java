/*
 * Carves a warship into a Build from a Ship record built from the SitePiece seed, faction and
 * size. build gets the Ship through p.plan, then lays down the hull, places turrets, adds an
 * abyssal or kanmusu superstructure by faction, fills the lower deck and spawns the crew. Every
 * stage works in relative u, y, v coordinates and asks the same Ship helpers (width, deckAt,
 * keelAt) for the outline, so all stages agree on the hull shape. Order matters: hull fills the
 * interior with air and lays the lower-deck floor before later stages place furniture and
 * superstructure on or inside it.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.utility.FactionHelper;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;

/**
 * Builds a warship: hull, turrets, superstructure, lower deck and crew, all
 * driven by a ship record derived from the piece seed.
 *
 * Convention: v runs bow(+) to stern(-); u is port/starboard.
 */
public final class WarshipBuilder {

    private WarshipBuilder() {}

    /**
     * Per-ship dimensions and block palette. Everything here follows from the piece's seed, size
     * and faction, so the same piece always gives the same numbers.
     */
    static final class Ship {
        final int faction;
        final int size;
        /**
         * Half the hull length; v runs from -half to half and t = v / half maps it to -1..1.
         */
        final int half;
        final int beam;
        /**
         * Main deck height above y = 0; deckAt adds one for the forecastle.
         */
        final int deck;
        /**
         * Negative: the keel depth below y = 0 at midships.
         */
        final int keel;
        /**
         * Seeded with p.seed. In the shown code it only draws the length jitter, so Ship's
         * dimensions repeat for a given seed.
         */
        final Random r;
        final BlockState hull;
        final BlockState hullLow;
        final BlockState boot;
        final BlockState deckA;
        final BlockState deckB;
        final BlockState sup;
        final BlockState sup2;
        final BlockState trim;
        final BlockState glass;
        final BlockState gun;
        final BlockState barrel;
        final BlockState light;
        /**
         * Kept as a Block rather than a state; callers take defaultBlockState() when placing it.
         */
        final Block rail;

        Ship(SitePiece p) {
            faction = p.faction;
            size = p.size;
            r = new Random(p.seed);
            // nextInt(7) - 3 gives a jitter of -3..+3. Example: if shipLength returned 40, len
            // would be 37..43 and half would be 18..21.
            int len = SitePiece.shipLength(p.size) + r.nextInt(7) - 3;
            half = len / 2;
            // Beam is 13, 10 or 7 for sizes 2, 1 and anything else, so an unknown size builds like
            // size 0.
            beam = p.size == 2 ? 13 : p.size == 1 ? 10 : 7;
            deck = p.size == 2 ? 4 : 3;
            // Keel depth is 6, 4 or 3 below y = 0, chosen the same way as beam.
            keel = -(p.size == 2 ? 6 : p.size == 1 ? 4 : 3);
            boolean abyss = p.faction == FactionHelper.ABYSSAL;

            // materials by faction
            if (abyss) {
                hull = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                hullLow = Blocks.BLACKSTONE.defaultBlockState();
                boot = Blocks.RED_NETHER_BRICKS.defaultBlockState();
                deckA = Blocks.DEEPSLATE_TILES.defaultBlockState();
                deckB = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
                sup = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                sup2 = Blocks.BLACKSTONE.defaultBlockState();
                trim = Blocks.RED_NETHER_BRICKS.defaultBlockState();
                glass = Blocks.STAINED_GLASS.red().defaultBlockState();
                gun = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                barrel = Blocks.POLISHED_BASALT.defaultBlockState();
                light = Blocks.SHROOMLIGHT.defaultBlockState();
                rail = Blocks.IRON_BARS;
            } else {
                hull = Blocks.CONCRETE.lightGray().defaultBlockState();
                hullLow = Blocks.DYED_TERRACOTTA.red().defaultBlockState();
                boot = Blocks.CONCRETE.black().defaultBlockState();
                // Kanmusu deck planking varies by size, and deckB gives the contrasting stripe and
                // lower-deck floor.
                Block deckPlank = p.size == 2 ? Blocks.BIRCH_PLANKS
                        : p.size == 1 ? Blocks.OAK_PLANKS : Blocks.POLISHED_ANDESITE;
                deckA = deckPlank.defaultBlockState();
                deckB = (p.size == 0 ? Blocks.ANDESITE : Blocks.STRIPPED_BIRCH_WOOD).defaultBlockState();
                sup = Blocks.CONCRETE.lightGray().defaultBlockState();
                sup2 = Blocks.CONCRETE.gray().defaultBlockState();
                trim = Blocks.CONCRETE.white().defaultBlockState();
                glass = Blocks.STAINED_GLASS.lightBlue().defaultBlockState();
                gun = Blocks.POLISHED_ANDESITE.defaultBlockState();
                barrel = Blocks.POLISHED_BASALT.defaultBlockState();
                light = Blocks.SEA_LANTERN.defaultBlockState();
                rail = Blocks.IRON_BARS;
            }
        }

        /** Half-width of the hull at t (-1 stern .. 1 bow). */
        double width(double t) {
            // Full half-beam midships. Forward of t = 0.45 it tapers to 0 at the bow; aft of -0.82
            // it narrows by up to 35% at the stern. Example with beam 10 (w = 5): at t = 0.725, k
            // = 0.5 and 0.5^1.8 ≈ 0.287, giving ≈ 3.56. At t = -1, k = 1, giving 3.25.
            double w = beam / 2.0;
            if (t > 0.45) {
                double k = (t - 0.45) / 0.55;
                return w * (1.0 - Math.pow(Math.min(1.0, k), 1.8));
            }
            if (t < -0.82) {
                double k = (-t - 0.82) / 0.18;
                return w * (1.0 - 0.35 * k * k);
            }
            return w;
        }

        int deckAt(double t) {
            // Forward of t = 0.48 the deck is one block higher, forming a raised forecastle.
            return deck + (t > 0.48 ? 1 : 0);
        }

        int keelAt(double t) {
            // Keel stays flat through the midships and stern.
            if (t <= 0.6) {
                return keel;
            }
            // keel rises towards the bow
            return (int) Math.round(keel + (t - 0.6) / 0.4 * (deck - 1 - keel));
        }
    }

    /**
     * Entry point. The hull goes first because it clears the interior to air and sets the deck
     * heights that turrets, superstructure, lower deck and crew all build on.
     */
    public static void build(SitePiece p, Build b) {
        Ship s = p.plan(() -> new Ship(p));
        hull(s, b);
        boolean abyss = s.faction == FactionHelper.ABYSSAL;
        // Turret positions as fractions of half; positive values are forward of midships, giving
        // 4, 3 or 3 turrets by size.
        double[] turrets = s.size == 2 ? new double[]{0.56, 0.4, -0.46, -0.62}
                : s.size == 1 ? new double[]{0.52, 0.36, -0.52} : new double[]{0.5, -0.5, -0.68};
        for (int i = 0; i < turrets.length; i++) {
            double t = turrets[i];
            // superfiring turrets sit one block higher
            boolean raised = s.size > 0 && (i == 1 || i == 2 && s.size == 2);
            // Turrets sit one block above the local deck, plus one more when raised. They face
            // forward when t > 0, and large ships get three-gun mounts.
            turret(s, b, (int) Math.round(t * s.half), s.deckAt(t) + 1 + (raised ? 1 : 0), t > 0.0, s.size == 2 ? 3 : 2,
                    raised);
        }
        if (abyss) {
            abyssTop(s, b);
        } else {
            kanmusuTop(s, b);
        }
        lowerDeck(s, b, p);
        crew(s, b, p);
    }

    private static void hull(Ship s, Build b) {
        boolean abyss = s.faction == FactionHelper.ABYSSAL;
        // One block beyond the half-beam so the column scan covers the whole outline.
        int w = s.beam / 2 + 1;

        b.columns(-w, -s.half, w, s.half, (du, v) -> {
            double t = (double) v / s.half;
            double ww = s.width(t);
            // Columns outside the plan outline at this t get nothing at all.
            if (Math.abs(du) > ww + 0.01) return;
            int deck = s.deckAt(t);
            int keel = s.keelAt(t);
            // Uses the midships keel, not keelAt, so a given height gets the same tumblehome taper
            // along the whole ship.
            int span = Math.max(1, deck - s.keel);
            // Lower-deck floor sits four blocks below the local deck; lowerDeck places its
            // furniture at s.deck - 3, the layer above it.
            int lower = deck - 4;
            for (int y = keel; y <= deck; y++) {
                // Example: deck 3, keel -4 gives span 7; at y = -4, d = 1, so hw = 0.4 * ww.
                double d = (double) (deck - y) / span; // 0 top..1 bottom
                // tumblehome: near-vertical sides at the top, tucked in towards the keel
                double hw = ww * (1 - 0.6 * Math.pow(d, 2.2));
                if (Math.abs(du) > hw + 0.01) continue;
                // Outer band about 1.2 blocks thick, plus the keel row and the solid ends, is
                // built as hull; everything inside becomes air or the lower-deck floor.
                boolean shell = Math.abs(du) > hw - 1.2 || y == keel
                        // solid stem and stern
                        || t > 0.95 || t < -0.97;
                int step = 6;
                if (y == deck) {
                    // Deck edge uses hull blocks; elsewhere every sixth v row uses deckB, striping
                    // the planking across the ship.
                    b.set(du, y, v, Math.abs(du) > ww - 0.9 ? s.hull
                            : Math.abs(v) % step == 0 ? s.deckB : s.deckA);
                } else if (shell) {
                    // Bands by height: hullLow below y = -1, boot for y = -1..0, hull above.
                    BlockState st = y < -1 ? s.hullLow : y <= 0 ? s.boot : s.hull;
                    if (abyss && t > 0.74 && (y == 1 || y == 2)) {
                        // Checkerboard of bone and black concrete on the abyssal bow: parity of v
                        // flips between the two rows y = 1 and y = 2.
                        st = ((v + (y == 1 ? 0 : 1)) & 1) == 0
                                ? Blocks.BONE_BLOCK.defaultBlockState() : Blocks.CONCRETE.black().defaultBlockState();
                    }
                    b.set(du, y, v, st);
                } else if (y == lower) {
                    // lower deck floor
                    b.set(du, y, v, s.deckB);
                } else {
                    b.air(du, y, v);
                }
            }
            // hanging deck lanterns down the centreline ceiling
            if (du == 0 && Math.floorMod(v, 7) == 3 && t > -0.85 && t < 0.70) {
                b.set(0, deck - 1, v, Build.hanging(abyss ? Blocks.SOUL_LANTERN : Blocks.LANTERN));
            }
            // deck rim
            if (Math.abs(du) > ww - 0.9 && t < 0.97 && t > -0.97) {
                // Rail sits one above the deck on the same rim columns that got hull blocks,
                // leaving the stem and stern tips bare.
                b.set(du, deck + 1, v, s.rail.defaultBlockState());
            }
        });

        // Only the abyssal dripstone horn uses this.
        int bowV = (int) Math.round(0.90 * s.half);
        // Any faction other than KANMUSU, abyssal included, takes the else branch.
        if (s.faction == FactionHelper.KANMUSU) {
            if (s.size == 2) b.set(0, s.deckAt(0.90) - 1, s.half - 1, Blocks.GOLD_BLOCK.defaultBlockState());
            // anchors hanging on chains either side of the bow
            for (int side : new int[]{-1, 1}) {
                // Half a block beyond the hull width at t = 0.8, rounded, so the anchors hang just
                // outside the side.
                int u = (int) Math.round(side * (s.width(0.80) + 0.6));
                int av = (int) Math.round(0.80 * s.half);
                b.set(u, s.deck - 1, av, Blocks.IRON_CHAIN.defaultBlockState());
                b.set(u, s.deck - 2, av, Blocks.IRON_BLOCK.defaultBlockState());
                b.set(u, s.deck - 3, av - 1, Blocks.IRON_BARS.defaultBlockState());
                b.set(u, s.deck - 3, av + 1, Blocks.IRON_BARS.defaultBlockState());
            }
        } else {
            // lights either side of the bow
            for (int side : new int[]{-1, 1}) {
                int u = (int) Math.round(side * s.width(0.70));
                // Fixed height y = 3 rather than relative to the deck.
                b.set(u, 3, (int) Math.round(0.70 * s.half), s.light);
                b.set(u, 3, (int) Math.round(0.70 * s.half) + 1, s.light);
            }
            // dripstone horn on the bow
            b.set(0, s.deckAt(0.95) + 1, bowV, Blocks.POINTED_DRIPSTONE.defaultBlockState()
                    .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.UP)
                    .setValue(PointedDripstoneBlock.THICKNESS, SpeleothemThickness.TIP));
        }
    }

    /** Armored turret block with barrels running along the ship (Z). */
    private static void turret(Ship s, Build b, int v, int y, boolean forward, int guns, boolean raised) {
        // f is the facing sign along v. The footprint is 2hw + 3 wide by 5 long, minus the two
        // rear corners on the side away from the barrels. Example for size 2 (hw = 2): du -3..3 by
        // dv -2..2 gives 35 columns, 33 after the cut. Each column gets two courses of gun blocks
        // and a slab cap.
        int f = forward ? 1 : -1;
        int hw = s.size == 2 ? 2 : 1;
        // raised turrets stand on a barbette
        if (raised) b.disc(0, y - 1, v, hw + 1.2, s.sup2);
        // gun-block footprint with the rear corners cut off
        for (int du = -(hw + 1); du <= hw + 1; du++) {
            for (int dv = -2; dv <= 2; dv++) {
                boolean corner = Math.abs(du) == hw + 1 && dv == -2 * f;
                if (corner) continue;
                b.set(du, y, v + dv, s.gun);
                b.set(du, y + 1, v + dv, s.gun);
                b.set(du, y + 2, v + dv, Build.slab(s.faction == FactionHelper.ABYSSAL
                        ? Blocks.POLISHED_BLACKSTONE_SLAB : Blocks.POLISHED_ANDESITE_SLAB, false));
            }
        }
        int len = s.size == 2 ? 8 : s.size == 1 ? 6 : 4;
        // First barrel block sits just past the front face, which is at dv = 2f.
        int start = v + 3 * f;
        // Only 3 or 2 lanes come from guns; size 0 overrides this to a single centre barrel.
        int[] lanes = guns == 3 ? new int[]{-1, 0, 1} : new int[]{-1, 1};
        if (s.size == 0) lanes = new int[]{0};
        for (int lu : lanes) {
            // Barrels run at the middle course y + 1, so they come out of the turret face.
            for (int k = 0; k < len; k++) b.set(lu, y + 1, start + k * f, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.Z));
            // glowing muzzle on abyssal guns
            if (s.faction == FactionHelper.ABYSSAL) {
                b.set(lu, y + 1, start + len * f, Blocks.SHROOMLIGHT.defaultBlockState());
            }
        }
        // crossbeam on top of the large turrets
        if (s.size == 2) {
            for (int du = -3; du <= 3; du++) {
                // Placed one block behind the centre at cap height, replacing slabs; its width
                // -3..3 matches the size-2 footprint.
                b.set(du, y + 2, v - f, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.X));
            }
        }
    }

    private static void secondary(Ship s, Build b) {
        // Steps of 0.13 from -0.30 give stations at about -0.30, -0.17, -0.04, 0.09 and 0.22; the
        // next step, 0.35, ends the loop.
        for (double t = -0.30; t <= 0.25; t += 0.13) {
            int v = (int) Math.round(t * s.half);
            for (int side : new int[]{-1, 1}) {
                // anti-air pair: short blocks inset by 2 so they never float in the sea
                int u = side * (int) Math.floor(s.width(t) - 2);
                int y = s.deckAt(t) + 1;
                b.set(u, y, v, s.gun);
                b.set(u + side, y, v, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.X));
                b.set(u + 2 * side, y, v, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.X));
            }
        }
    }

    /** IJN-style superstructure. */
    private static void kanmusuTop(Ship s, Build b) {
        // bw keeps the bridge two blocks in from each side, at least 1. Example: beam 10 gives bw
        // 3. len / 2 uses integer division, so the lower bridge spans 2 * (len / 2) + 1 blocks
        // along v.
        int y = s.deck + 1;
        int bw = Math.max(1, s.beam / 2 - 2);
        int bridgeV = (int) Math.round(0.22 * s.half);
        int len = s.size == 2 ? 9 : s.size == 1 ? 7 : 5;

        // lower bridge block
        box(b, -bw, y, bridgeV - len / 2, bw, y + 2, bridgeV + len / 2, s.sup, s.glass, 2);
        // upper bridge
        box(b, -bw + 1, y + 3, bridgeV - len / 2 + 1, bw - 1, y + 5, bridgeV + len / 2 - 1, s.sup, s.glass, 4);
        // Upper bridge fills y + 3..y + 5, so top is the first free layer above it.
        int top = y + 6;

        if (s.size == 2) {
            // pagoda mast: stacked platforms around a core, each with a rail
            for (int k = 0; k < 5; k++) {
                int py = top + k * 3;
                // Three wide platforms, then two narrower ones, every three blocks. The rail runs
                // on the forward edge at dv = r - 1, and the core has glass on the fourth
                // platform.
                int r = k < 3 ? 3 : 2;
                for (int du = -r; du <= r; du++) for (int dv = -r + 1; dv <= r - 1; dv++) {
                    b.set(du, py, bridgeV + dv, s.sup2);
                }
                for (int du = -1; du <= 1; du++) for (int dv = -1; dv <= 0; dv++) {
                    for (int dy = 1; dy <= 2; dy++) b.set(du, py + dy, bridgeV + dv, (k == 3 ? s.glass : s.sup));
                }
                for (int du = -r; du <= r; du++) b.set(du, py + 1, bridgeV + r - 1, s.rail.defaultBlockState());
            }
            // Last platform is at top + 12 and its core reaches top + 14, so the yardarm goes on
            // the next layer.
            top += 15;
            // yardarm and masthead topped by a lightning rod
            for (int du = -4; du <= 4; du++) b.set(du, top, bridgeV, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.X));
            for (int k = 1; k <= 5; k++)
                b.set(0, top + k, bridgeV, k == 5 ? Blocks.LIGHTNING_ROD.weathering().unaffected()
                        .defaultBlockState() : Blocks.IRON_BARS.defaultBlockState());
            b.set(0, top - 1, bridgeV + 2, Build.hanging(Blocks.LANTERN));
        } else {
            // Smaller ships get a one-block-window cabin, a roof at top + 2 and a bar pole to top
            // + 9, with a yard at top + 7.
            box(b, -bw + 1, top, bridgeV - 1, bw - 1, top + 1, bridgeV + 2, s.trim, s.glass, 1);
            // roof, lattice pole and yard
            for (int du = -bw + 1; du <= bw - 1; du++)
                for (int dv = -1; dv <= 2; dv++) b.set(du, top + 2, bridgeV + dv, s.sup2);
            for (int k = 3; k <= 9; k++) b.set(0, top + k, bridgeV, Blocks.IRON_BARS.defaultBlockState());
            for (int du = -2; du <= 2; du++) b.set(du, top + 7, bridgeV, Blocks.IRON_BARS.defaultBlockState());
            b.set(0, top + 10, bridgeV, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        }

        // smokestacks: hollow cylinder with a black cap and a lit campfire for smoke
        int funnels = s.size == 0 ? 2 : 1;
        for (int k = 0; k < funnels; k++) {
            // Three blocks aft of the lower bridge's rear wall, with each extra funnel five
            // further aft.
            int fv = bridgeV - len / 2 - 3 - k * 5;
            double fr = s.size == 2 ? 2.4 : 1.6;
            int fh = s.size == 2 ? 8 : 6;
            b.cylinder(0, y, fv, fr, fh, s.sup2, false);
            b.cylinder(0, y + fh, fv, fr, 1, Blocks.CONCRETE.black().defaultBlockState(), false);
            // Air cylinder one smaller in radius, two tall from y + fh - 1, opens the cap and the
            // top course. The campfire then sits at the bottom of that opening.
            b.cylinder(0, y + fh - 1, fv, fr - 1, 2, Blocks.AIR.defaultBlockState(), false);
            b.set(0, y + fh - 2, fv, Blocks.CAMPFIRE.defaultBlockState()
                    .setValue(BlockStateProperties.LIT, true));
        }

        // aft mast with a yard
        int mv = (int) Math.round(-0.30 * s.half);
        for (int k = 1; k <= (s.size == 2 ? 12 : 9); k++)
            b.set(0, y + k - 1, mv, Blocks.IRON_BARS.defaultBlockState());
        for (int du = -3; du <= 3; du++)
            b.set(du, y + 6, mv, Blocks.IRON_BARS.defaultBlockState());

        // ensign at the aft mast
        b.set(0, y + (s.size == 2 ? 11 : 8), mv - 1, Blocks.WOOL.white().defaultBlockState());
        b.set(0, y + (s.size == 2 ? 11 : 8), mv - 2, Blocks.WOOL.red().defaultBlockState());
        b.set(0, y + (s.size == 2 ? 10 : 7), mv - 1, Blocks.WOOL.white().defaultBlockState());
        b.set(0, y + (s.size == 2 ? 10 : 7), mv - 2, Blocks.WOOL.white().defaultBlockState());

        // boats on either side of the deck
        for (int side : new int[]{-1, 1}) {
            // At least two blocks off the centreline, one in from the side.
            int u = side * Math.max(2, s.beam / 2 - 1);
            // One block further aft than the first funnel, on the deck sides.
            int bv = bridgeV - len / 2 - 4;
            for (int dv = -2; dv <= 2; dv++)
                b.set(u, y + 1, bv + dv, Build.slab(Blocks.SPRUCE_SLAB, false));
            // Stairs cap both ends of the five-slab hull to shape the bow and stern of each boat.
            b.set(u, y + 1, bv - 3, Build.stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, false));
            b.set(u, y + 1, bv + 3, Build.stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, false));
        }
        secondary(s, b);
        // Lanterns on the lower bridge walls at y + 3, outside the inset upper bridge.
        b.set(-bw, y + 3, bridgeV, Blocks.LANTERN.defaultBlockState());
        b.set(bw, y + 3, bridgeV, Blocks.LANTERN.defaultBlockState());
        // bridge side doors
        b.door(bw, y, bridgeV, Blocks.SPRUCE_DOOR, Direction.WEST);
        b.door(-bw, y, bridgeV, Blocks.SPRUCE_DOOR, Direction.EAST);
        for (int k = -1; k <= 1; k += 2)
            b.set(k * bw, y + 3, bridgeV - 2, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
    }

    /** Flat abyssal superstructure with ribs. */
    private static void abyssTop(Ship s, Build b) {
        // Stacks levels two blocks tall over a five-long footprint around bv. Each level's radius
        // shrinks by one every two levels, and its u offset cycles -1, 0, 1. Edge cells are walls,
        // with glass on the upper course where du + dv is even; interior cells become air.
        int y = s.deck + 1;
        int bv = (int) Math.round(0.18 * s.half);
        int bw = Math.max(1, s.beam / 2 - 2);
        int levels = s.size == 2 ? 6 : s.size == 1 ? 4 : 3;
        for (int k = 0; k < levels; k++) {
            int r = Math.max(1, bw - k / 2);
            int sh = (k % 3) - 1; // offset stagger between levels
            for (int du = -r; du <= r; du++)
                for (int dv = -2; dv <= 2; dv++)
                    for (int dy = 0; dy < 2; dy++) {
                        boolean edge = Math.abs(du) == r || Math.abs(dv) == 2;
                        b.set(du + sh, y + k * 2 + dy, bv + dv,
                                edge ? ((dy == 1 && (du + dv) % 2 == 0) ? s.glass : s.sup) : Blocks.AIR.defaultBlockState());
                    }
        }
        // First layer above the last level.
        int top = y + levels * 2;
        // two-tall doorways fore and aft in the lowest level
        int sh0 = -1; // the level-0 block's offset
        for (int dy = 0; dy < 2; dy++) {
            b.air(sh0, y + dy, bv + 2);
            b.air(sh0, y + dy, bv - 2);
        }
        // antenna spires (simple)
        for (int du = -1; du <= 1; du++) for (int dv = -1; dv <= 1; dv++) b.set(du, top, bv + dv, s.sup2);
        b.set(0, top + 1, bv, Blocks.SHROOMLIGHT.defaultBlockState());
        // Four corner spires two tall on the pad, plus a centre spire three tall stacked above the
        // shroomlight; each spire ends TIP with FRUSTUM below and BASE beneath that.
        for (int[] d : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {0, 0}}) {
            int h = d[0] == 0 ? 3 : 2;
            for (int k = 1; k <= h; k++) {
                SpeleothemThickness th = k == h ? SpeleothemThickness.TIP
                        : k == h - 1 ? SpeleothemThickness.FRUSTUM : SpeleothemThickness.BASE;
                b.set(d[0], top + (d[0] == 0 ? 1 : 0) + k, bv + d[1],
                        Blocks.POINTED_DRIPSTONE.defaultBlockState()
                                .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.UP)
                                .setValue(PointedDripstoneBlock.THICKNESS, th));
            }
        }
        // bone ribs arching across the deck
        for (double t = -0.70; t <= 0.40; t += 0.22) {
            int v = (int) Math.round(t * s.half);
            if (Math.abs(v - bv) < 4) continue; // keep clear of the superstructure
            double ww = s.width(t);
            for (int du = -(int) Math.floor(ww); du <= (int) Math.floor(ww); du++) {
                double x = du / ww;
                // Arch height: 4 at the centreline falling to 2 at the hull edge. Example: x = 0
                // gives 2 + 2 = 4, x = ±1 gives 2.
                int h = (int) Math.round(2 + 2 * Math.sqrt(Math.max(0, 1 - x * x)));
                b.set(du, s.deckAt(t) + h, v, Build.axis(Blocks.BONE_BLOCK, Direction.Axis.X));
            }
        }
        // basalt stacks with soul campfires aft of the superstructure
        int fv = bv - 6;
        for (int k = 0; k < (s.size == 0 ? 1 : 2); k++) {
            int u = k == 0 ? 0 : 0;
            int v = fv - k * 4;
            for (int dy = 0; dy < 5; dy++) b.set(u, y + dy, v, Build.axis(Blocks.POLISHED_BASALT, Direction.Axis.Y));
            b.set(u, y + 5, v, Blocks.SOUL_CAMPFIRE.defaultBlockState().setValue(BlockStateProperties.LIT, true));
        }
        secondary(s, b);
    }

    /** Hollow box with windows on the walls. */
    private static void box(Build b, int u0, int y0, int v0, int u1, int y1, int v1,
                            BlockState wall, BlockState glass, int step) {
        // Every column in the footprint is written for the full height range: perimeter cells
        // become wall, interior cells become air, so anything already inside is cleared.
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
            boolean edge = u == u0 || u == u1 || v == v0 || v == v1;
            for (int y = y0; y <= y1; y++) {
                if (!edge) b.air(u, y, v);
                else {
                    // windows in the second course, every step blocks
                    boolean win = y == y0 + 1 && (u + v) % step == 0;
                    b.set(u, y, v, win ? glass : wall);
                }
            }
        }
    }

    /** Lower deck: hatches with ladders, berths, stores, engine room and chart room. */
    private static void lowerDeck(Ship s, Build b, SitePiece p) {
        boolean abyss = s.faction == FactionHelper.ABYSSAL;
        // One above the floor laid by hull at deck - 4, so furniture stands on it.
        int lower = s.deck - 4 + 1;
        // two hatches down through the deck, each with a ladder
        for (double t : new double[]{0.05, -0.75}) {
            int v = (int) Math.round(t * s.half);
            int deck = s.deckAt(t);
            // Hatch over the ladder column, with a backing column one further along v.
            b.set(0, deck, v + 1, Blocks.SPRUCE_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HALF, Half.TOP).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
            // backing column for the ladder
            for (int y = lower; y < deck; y++) b.set(0, y, v + 2, s.sup2);
            for (int y = lower; y < deck; y++) b.ladder(0, y, v + 1, Direction.NORTH);
        }
        // berths along both sides, kept inside the hull at lower-deck height
        int span = Math.max(1, s.deck - s.keel);
        // Same tumblehome formula as hull, evaluated three blocks below the deck and then inset by
        // 1.3. Example: beam 10, deck 3, keel -4 gives span 7, d ≈ 0.43, width ≈ 4.53, w = 3.
        double d = 3.0 / span;
        int w = Math.max(1, (int) Math.floor(s.beam / 2.0 * (1 - 0.6 * Math.pow(d, 2.2)) - 1.3));
        // The 1e-9 slack keeps the last station at 0.30 despite rounding, giving berths at -0.50,
        // -0.30, -0.10, 0.10 and 0.30.
        for (double t = -0.50; t <= 0.30 + 1e-9; t += 0.20) {
            int v = (int) Math.round(t * s.half);
            b.bed(-w, lower, v, abyss ? Blocks.BED.red() : Blocks.BED.white(), Direction.SOUTH);
            // The starboard bed is only placed when w > 1.
            if (w > 1) b.bed(w, lower, v, abyss ? Blocks.BED.red() : Blocks.BED.white(), Direction.SOUTH);
        }
        // stores
        int mv = (int) Math.round(0.42 * s.half);
        b.barrel(-1, lower, mv, "shincolle:chests/warship");
        b.barrel(1, lower, mv, "minecraft:chests/shipwreck_supply");
        b.set(0, lower, mv + 1, Blocks.TNT.defaultBlockState());
        // engine room
        int ev = (int) Math.round(-0.15 * s.half);
        b.set(-1, lower, ev, Blocks.BLAST_FURNACE.defaultBlockState());
        b.set(1, lower, ev, Blocks.BLAST_FURNACE.defaultBlockState());
        b.set(0, lower, ev - 1, Blocks.SMOKER.defaultBlockState());
        // Chart room aft at t = -0.62; size 2 chests use the treasure table, others the map table.
        int cv = (int) Math.round(-0.62 * s.half);
        b.chest(0, lower, cv, Direction.NORTH, s.size == 2 ? "minecraft:chests/shipwreck_treasure" : "minecraft:chests/shipwreck_map");
        b.set(-1, lower, cv, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        b.set(1, lower, cv, Blocks.LECTERN.defaultBlockState());
    }

    private static void crew(Ship s, Build b, SitePiece p) {
        // Soldier counts are 8, 5 or 3 by size. The separate Random is seeded from p.seed XOR a
        // constant, so yaws don't follow the Ship's stream.
        int n = s.size == 2 ? 8 : s.size == 1 ? 5 : 3;
        Random r = new Random(p.seed ^ 0xc0ffeeL);
        for (int k = 0; k < n; k++) {
            // Evenly spread from t = -0.70 to 0.60. Example with n = 3: -0.70, -0.05, 0.60.
            double t = -0.70 + 1.30 * k / Math.max(1, n - 1);
            int v = (int) Math.round(t * s.half);
            // Even k go to port and odd k to starboard, one block inside the hull width and at
            // least one off the centreline.
            int u = (k % 2 == 0 ? -1 : 1) * Math.max(1, (int) Math.floor(s.width(t)) - 1);
            int y = s.deckAt(t) + 1;
            // Positions outside the Build are skipped, so fewer than n soldiers may spawn.
            if (!b.inside(u, y, v)) continue;
            // the first soldier on a battleship gets the higher rank
            BlockPos at = b.at(u, y, v);
            Spawns.soldier(b.level, s.faction, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                    r.nextFloat() * 360F, p.seed + k * 31L, k == 0 && s.size == 2 ? 1 : 0);
        }
        if (s.size >= 1) {
            // Same t = 0.22 as the kanmusu bridge; size 2 shifts two blocks aft. Only sizes 1 and
            // 2 get a captain.
            int v = (int) Math.round(0.22 * s.half) - (s.size == 2 ? 2 : 0);
            int y = s.deck + 1;
            if (b.inside(0, y, v)) {
                BlockPos at = b.at(0, y, v);
                // captain at the bridge
                Spawns.captain(b.level, s.faction, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                        0.0F, r, s.size == 2 ? 55 : 35, s.size == 2 ? 3 : 0);
            }
        }
    }
}
