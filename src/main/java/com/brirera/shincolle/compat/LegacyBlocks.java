/*
 * Approximates legacy material categories and simple shape queries from modern block states.
 * material runs a fixed chain of tests where the first match wins, so the order of the checks is
 * their priority. blocksMotion serves both callers and the chain, and the box helpers reduce a
 * VoxelShape to one enclosing box.
 */
package com.brirera.shincolle.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Material.* shims for material-based code.
 */
public final class LegacyBlocks {
    private LegacyBlocks() {}

    public static Material material(BlockState state) {
        // BlockState has no material; approximate it from the state's properties.
        if (state == null || state.isAir()) return Material.AIR;
        FluidState fs = state.getFluidState();
        // Only actual liquid blocks count here. Waterlogged blocks carry fluid too, but fall
        // through and reach the WATER test near the end only if no earlier check matches.
        if (!fs.isEmpty() && state.getBlock() instanceof LiquidBlock)
            return fs.is(FluidTags.LAVA) ? Material.LAVA : Material.WATER;
        Block b = state.getBlock();
        if (b instanceof FireBlock || b == Blocks.SOUL_FIRE) return Material.FIRE;
        if (b instanceof IceBlock || b == Blocks.ICE || b == Blocks.FROSTED_ICE) return Material.ICE;
        if (b == Blocks.PACKED_ICE || b == Blocks.BLUE_ICE) return Material.PACKED_ICE;
        // Coming before the leaves and wood checks, this makes any impermeable-tagged block GLASS
        // even if it also sounds like wood.
        if (b instanceof TransparentBlock || state.is(BlockTags.IMPERMEABLE)) return Material.GLASS;
        if (b instanceof LeavesBlock || state.is(BlockTags.LEAVES)) return Material.LEAVES;
        if (state.is(BlockTags.WOOL)) return Material.CLOTH;
        if (b == Blocks.SNOW) return Material.SNOW;
        if (b == Blocks.SNOW_BLOCK) return Material.CRAFTED_SNOW;
        if (b == Blocks.COBWEB) return Material.WEB;
        if (b == Blocks.CACTUS) return Material.CACTUS;
        if (b == Blocks.CLAY) return Material.CLAY;
        if (b == Blocks.TNT) return Material.TNT;
        if (b == Blocks.NETHER_PORTAL || b == Blocks.END_PORTAL) return Material.PORTAL;
        if (b instanceof FallingBlock || state.is(BlockTags.SAND)) return Material.SAND;
        if (state.is(BlockTags.SUBSTRATE_OVERWORLD) || b == Blocks.FARMLAND || b == Blocks.DIRT_PATH) return Material.GROUND;
        if (b == Blocks.GRASS_BLOCK || b == Blocks.MYCELIUM) return Material.GRASS;
        if (b == Blocks.ANVIL || b == Blocks.CHIPPED_ANVIL || b == Blocks.DAMAGED_ANVIL) return Material.ANVIL;
        // The sound-type test catches wooden blocks outside the log and plank tags.
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS) || state.getSoundType() == SoundType.WOOD) return Material.WOOD;
        if (state.getSoundType() == SoundType.METAL) return Material.IRON;
        // Replaceable-tagged blocks become VINE before the motion test can label them.
        if (state.is(BlockTags.REPLACEABLE)) return Material.VINE;
        // A non-solid state that can be replaced is VINE, while one that cannot is PLANTS.
        if (!blocksMotion(state)) return state.canBeReplaced() ? Material.VINE : Material.PLANTS;
        if (!fs.isEmpty() && fs.getType() == Fluids.WATER) return Material.WATER;
        // Everything solid that matched nothing above falls back to ROCK.
        return Material.ROCK;
    }

    /**
     * Whether the state blocks motion: isSolid() plus the cobweb and
     * bamboo-sapling exceptions.
     */
    public static boolean blocksMotion(BlockState state) {
        Block b = state.getBlock();
        // Cobweb and bamboo sapling are excluded whatever isSolid says.
        return b != Blocks.COBWEB
                && b != Blocks.BAMBOO_SAPLING
                && state.isSolid();
    }

    /** Whether the state's collision shape is a full block. */
    public static boolean isFullCube(BlockState state) {
        // Evaluated against an empty world at the origin, so the result ignores neighbours. A null
        // state yields false.
        return state != null && state.isCollisionShapeFullBlock(
                EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** The block's shape AABB, or a full cube when the shape is empty. */
    public static AABB boundingBox(BlockState state,
            BlockGetter world, BlockPos pos) {
        VoxelShape shape = state.getShape(world, pos);
        // An empty shape becomes the unit cube, so callers always get a box. Otherwise this is the
        // box enclosing every part of the shape, so stairs, for example, report a full cube.
        return shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
    }

    /** Collision shape AABB -> null when no collision (air/torch/rail/frame). */
    public static AABB collisionBox(BlockState state,
            BlockGetter world, BlockPos pos) {
        VoxelShape shape = state.getCollisionShape(world, pos);
        // Callers must handle null, which stands for no collision at all.
        return shape.isEmpty() ? null : shape.bounds();
    }
}
