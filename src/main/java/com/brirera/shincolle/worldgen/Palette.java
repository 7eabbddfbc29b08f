/*
 * Builds one faction's set of block states and block types for site buildings from a single random
 * draw. The constructor takes one value v in 0..2 from the given Random and uses it to index every
 * three-element array, so all varied slots come from the same variant rather than mixing variants.
 * KANMUSU gets the pale stone and blue set, and any other faction value falls to the dark stone
 * and nether-wood set. Both branches assign every slot, and the slots are public fields that the
 * placing code reads directly.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.utility.FactionHelper;

import java.util.Random;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block palette picked per faction, with one of three random variants. */
public final class Palette {
    /**
     * Only compared with KANMUSU in the constructor, so every other value, not just one abyssal
     * id, gets the second set.
     */
    public final int   faction;

    // walls, trim, pillars
    public BlockState wall, wall2, trim, accent, pillar;
    // floors, glazing, paving
    public BlockState floor, floor2, window, glass, road, road2, curb;
    // ground, lighting, decor, metal
    public BlockState ground, foundation, lamp, ceilingLight, carpet, flag, plant, bars, metal, metal2;

    // roof block, foliage and wood
    public BlockState roofBlock, leaves, log, planks;

    // shaped blocks and fittings
    public Block roofStairs, roofSlab, wallStairs, wallSlab, wallWall,
                 plankStairs, plankSlab, fence, fenceGate, door, bed, lantern, pane,
                 trapdoor;

    /**
     * Returns the block's default state, so the BlockState slots carry default properties only,
     * while the Block slots (stairs, slabs, doors, beds and the like) stay as blocks.
     */
    private static BlockState b(Block b) { return b.defaultBlockState(); }

    public Palette(int faction, Random rnd) {
        this.faction = faction;
        // Exactly one draw from rnd per palette, so two Randoms seeded and advanced the same way
        // yield the same palette.
        int v = rnd.nextInt(3);
        if (faction == FactionHelper.KANMUSU) {
            // The indexed slots share v: with v = 1 this branch gives smooth quartz walls, cyan
            // terracotta trim, cyan concrete accent, birch floor, a blue terracotta roof with
            // stone brick roof stairs and slabs, and birch leaves and logs.
            wall      = b(new Block[]{Blocks.CONCRETE.white(), Blocks.SMOOTH_QUARTZ, Blocks.CALCITE}[v]);
            wall2     = b(Blocks.CONCRETE.lightGray());
            trim      = b(new Block[]{Blocks.CONCRETE.blue(), Blocks.DYED_TERRACOTTA.cyan(), Blocks.DYED_TERRACOTTA.lightBlue()}[v]);
            accent    = b(new Block[]{Blocks.CONCRETE.lightBlue(), Blocks.CONCRETE.cyan(), Blocks.DYED_TERRACOTTA.blue()}[v]);
            pillar    = b(Blocks.QUARTZ_PILLAR);
            // The floor and the wooden shapes below use the same order (spruce, birch, oak), so
            // stairs, slabs, fences, gates, doors and trapdoors match the floor; leaves and log
            // use oak, birch, cherry, so for v = 0 the floor is spruce while the logs are oak.
            floor     = b(new Block[]{Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.OAK_PLANKS}[v]);
            floor2    = b(Blocks.POLISHED_ANDESITE);
            window    = b(Blocks.STAINED_GLASS.lightBlue());
            glass     = b(Blocks.GLASS);
            road      = b(Blocks.POLISHED_ANDESITE);
            road2     = b(Blocks.STONE_BRICKS);
            curb      = b(Blocks.SMOOTH_STONE);
            ground    = b(Blocks.GRASS_BLOCK);
            foundation= b(Blocks.STONE_BRICKS);
            lamp      = b(Blocks.LANTERN);
            ceilingLight = b(Blocks.SEA_LANTERN);
            carpet    = b(Blocks.CARPET.blue());
            flag      = b(Blocks.WOOL.blue());
            plant     = b(Blocks.POPPY);
            bars      = b(Blocks.IRON_BARS);
            metal     = b(Blocks.IRON_BLOCK);
            metal2    = b(Blocks.CONCRETE.lightGray());
            // The roof block and its stairs and slabs are indexed separately, so their materials
            // need not match: v = 1 pairs blue terracotta with stone brick shapes.
            roofBlock = b(new Block[]{Blocks.DEEPSLATE_TILES, Blocks.DYED_TERRACOTTA.blue(), Blocks.DARK_PRISMARINE}[v]);
            roofStairs = new Block[]{Blocks.DEEPSLATE_TILE_STAIRS, Blocks.STONE_BRICK_STAIRS, Blocks.DARK_PRISMARINE_STAIRS}[v];
            roofSlab = new Block[]{Blocks.DEEPSLATE_TILE_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.DARK_PRISMARINE_SLAB}[v];
            wallStairs = Blocks.QUARTZ_STAIRS;
            wallSlab = Blocks.SMOOTH_QUARTZ_SLAB;
            wallWall = Blocks.STONE_BRICK_WALL;
            plankStairs = new Block[]{Blocks.SPRUCE_STAIRS, Blocks.BIRCH_STAIRS, Blocks.OAK_STAIRS}[v];
            plankSlab = new Block[]{Blocks.SPRUCE_SLAB, Blocks.BIRCH_SLAB, Blocks.OAK_SLAB}[v];
            fence = new Block[]{Blocks.SPRUCE_FENCE, Blocks.BIRCH_FENCE, Blocks.OAK_FENCE}[v];
            fenceGate = new Block[]{Blocks.SPRUCE_FENCE_GATE, Blocks.BIRCH_FENCE_GATE, Blocks.OAK_FENCE_GATE}[v];
            door = new Block[]{Blocks.SPRUCE_DOOR, Blocks.BIRCH_DOOR, Blocks.OAK_DOOR}[v];
            trapdoor = new Block[]{Blocks.SPRUCE_TRAPDOOR, Blocks.BIRCH_TRAPDOOR, Blocks.OAK_TRAPDOOR}[v];
            bed = Blocks.BED.blue();
            lantern = Blocks.LANTERN;
            pane = Blocks.STAINED_GLASS_PANE.lightBlue();
            leaves = b(new Block[]{Blocks.OAK_LEAVES, Blocks.BIRCH_LEAVES, Blocks.CHERRY_LEAVES}[v]);
            log      = b(new Block[]{Blocks.OAK_LOG, Blocks.BIRCH_LOG, Blocks.CHERRY_LOG}[v]);
            // planks is the same state as floor, so it follows the variant's wood.
            planks    = floor;
        } else {
            // Only v = 2 turns the wood, window, carpet, flag, plant, bed, pane, leaves and log to
            // warped or cyan; v = 0 and v = 1 both give crimson and red and differ only in the
            // indexed slots.
            boolean warped = (v == 2);
            // With v = 1 this branch gives deepslate brick walls, nether wart accent, polished
            // basalt pillars, crimson floor and deepslate tile roof stairs and slabs.
            wall      = b(new Block[]{Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.DEEPSLATE_BRICKS, Blocks.POLISHED_BLACKSTONE}[v]);
            wall2     = b(Blocks.BLACKSTONE);
            trim      = b(Blocks.RED_NETHER_BRICKS);
            accent    = b(new Block[]{Blocks.CRIMSON_HYPHAE, Blocks.NETHER_WART_BLOCK, Blocks.WARPED_WART_BLOCK}[v]);
            pillar    = b(new Block[]{Blocks.CHISELED_POLISHED_BLACKSTONE, Blocks.POLISHED_BASALT, Blocks.CHISELED_DEEPSLATE}[v]);
            floor     = b(warped ? Blocks.WARPED_PLANKS : Blocks.CRIMSON_PLANKS);
            floor2    = b(Blocks.DEEPSLATE_TILES);
            window    = b(warped ? Blocks.STAINED_GLASS.cyan() : Blocks.STAINED_GLASS.red());
            glass     = b(Blocks.TINTED_GLASS);
            road      = b(Blocks.POLISHED_BLACKSTONE_BRICKS);
            road2     = b(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS);
            curb      = b(Blocks.POLISHED_BASALT);
            ground    = b(Blocks.COARSE_DIRT);
            foundation= b(Blocks.BLACKSTONE);
            lamp      = b(Blocks.SOUL_LANTERN);
            ceilingLight = b(Blocks.SHROOMLIGHT);
            carpet    = b(warped ? Blocks.CARPET.cyan() : Blocks.CARPET.red());
            flag      = b(warped ? Blocks.WOOL.cyan() : Blocks.WOOL.red());
            plant     = b(warped ? Blocks.WARPED_ROOTS : Blocks.CRIMSON_ROOTS);
            bars      = b(Blocks.IRON_BARS);
            metal     = b(Blocks.NETHERITE_BLOCK);
            metal2    = b(Blocks.POLISHED_DEEPSLATE);
            // roofBlock is fixed for this faction, while roofStairs and roofSlab follow v.
            roofBlock = b(Blocks.DEEPSLATE_TILES);
            roofStairs = new Block[]{Blocks.BLACKSTONE_STAIRS, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS}[v];
            roofSlab = new Block[]{Blocks.BLACKSTONE_SLAB, Blocks.DEEPSLATE_TILE_SLAB, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB}[v];
            wallStairs = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS;
            wallSlab = Blocks.POLISHED_BLACKSTONE_BRICK_SLAB;
            wallWall = Blocks.POLISHED_BLACKSTONE_BRICK_WALL;
            plankStairs = warped ? Blocks.WARPED_STAIRS : Blocks.CRIMSON_STAIRS;
            plankSlab = warped ? Blocks.WARPED_SLAB : Blocks.CRIMSON_SLAB;
            fence = warped ? Blocks.WARPED_FENCE : Blocks.CRIMSON_FENCE;
            fenceGate = warped ? Blocks.WARPED_FENCE_GATE : Blocks.CRIMSON_FENCE_GATE;
            door = warped ? Blocks.WARPED_DOOR : Blocks.CRIMSON_DOOR;
            trapdoor = warped ? Blocks.WARPED_TRAPDOOR : Blocks.CRIMSON_TRAPDOOR;
            bed = warped ? Blocks.BED.cyan() : Blocks.BED.red();
            lantern = Blocks.SOUL_LANTERN;
            pane = warped ? Blocks.STAINED_GLASS_PANE.cyan() : Blocks.STAINED_GLASS_PANE.red();
            leaves = b(warped ? Blocks.WARPED_WART_BLOCK : Blocks.NETHER_WART_BLOCK);
            log      = b(warped ? Blocks.WARPED_STEM : Blocks.CRIMSON_STEM);
            // As in the first branch, planks is the floor state, here crimson or warped planks.
            planks    = floor;
        }
    }
}
