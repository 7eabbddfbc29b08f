package com.brirera.shincolle.tileentity;

import com.brirera.shincolle.block.BlockFloodlight;
import com.brirera.shincolle.init.ModTileEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Floodlight block entity: keeps a grid of {@code minecraft:light}
 * blocks on the floors around it that the lamp can see.
 */
public class TileEntityFloodlight extends BasicTileEntity implements ITickableTile {

    /**
     * Radius of the sample grid. With GRID 6, dx and dz each take 9 values from -24 to 24. Corners
     * outside the circle are dropped; for example (18,18) gives 648, which is more than 576.
     */
    public static final int REACH = 24;
    /** sample grid step */
    public static final int GRID = 6;
    /** how far below the lamp to search for a floor */
    public static final int DOWN = 20;
    /** how far above the lamp to search for a floor */
    public static final int UP = 3;
    /** light level of the placed light blocks */
    public static final int LIGHT = 14;
    /** re-sample interval in ticks */
    public static final int EVERY = 600;
    private static final BlockState LIT =
            Blocks.LIGHT.defaultBlockState().setValue(
                    LightBlock.LEVEL, LIGHT);

    /**
     * Packed positions of the lights this lamp placed. Only these are ever removed, and the list
     * is saved to NBT.
     */
    private List<Long> lights = new ArrayList<>();
    /**
     * -1 means the first beat is not yet scheduled. timer is not saved, so a reloaded lamp rolls a
     * new jitter.
     */
    private int timer = -1;

    public TileEntityFloodlight(BlockPos pos, BlockState state) {
        super(ModTileEntities.FLOODLIGHT, pos, state);
    }

    @Override
    public String getRegName() {
        return "TileEntityFloodlight";
    }

    @Override
    public void update() {
        if (!(level instanceof ServerLevel)) {
            return;
        }
        if (timer < 0) {
            // jittered first beat so lamps don't all relight on the same tick
            timer = 20 + Math.floorMod(worldPosition.hashCode(), EVERY / 15);
        }
        if (--timer > 0) {
            return;
        }
        timer = EVERY;
        relight();
    }

    /** Re-samples the grid: for each point within reach, finds a floor
     * the lamp can see and lights it, and removes lights no longer wanted. */
    public void relight() {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        BlockPos o = worldPosition;
        // hanging lamps cast from slightly below the block centre
        boolean hung = getBlockState().getBlock() instanceof BlockFloodlight
                && getBlockState().getValue(BlockFloodlight.HANGING);
        Vec3 lamp = Vec3.atCenterOf(o).add(0, hung ? -0.20 : 0.10, 0);
        Set<Long> want = new HashSet<>();
        for (int dx = -REACH; dx <= REACH; dx += GRID) {
            for (int dz = -REACH; dz <= REACH; dz += GRID) {
                if (dx * dx + dz * dz > REACH * REACH) {
                    continue;
                }
                int x = o.getX() + dx;
                int z = o.getZ() + dz;
                if (!sl.isLoaded(new BlockPos(x, o.getY(), z))) {
                    continue;
                }
                // highest air or light block in range that stands on a sturdy floor
                BlockPos top = null;
                // Scans from 3 above down to 20 below the lamp, and the first open spot on a
                // sturdy floor wins.
                for (int y = o.getY() + UP; y >= o.getY() - DOWN; y--) {
                    BlockPos b = new BlockPos(x, y, z);
                    if (b.equals(o)) {
                        continue;
                    }
                    BlockState s = sl.getBlockState(b);
                    // Existing light blocks count as open, so lights placed earlier are found
                    // again and kept.
                    if (!s.isAir() && !s.is(Blocks.LIGHT)) {
                        continue;
                    }
                    BlockPos under = b.below();
                    if (sl.getBlockState(under).isFaceSturdy(sl, under,
                            Direction.UP)) {
                        top = b;
                        break;
                    }
                }
                if (top == null) {
                    continue;
                }
                // aim just above the block centre; a hit inside the
                // target block itself does not block the view
                Vec3 to = Vec3.atCenterOf(top).add(0, 0.30, 0);
                Vec3 dir = to.subtract(lamp);
                // Skips normalizing a near-zero vector. A target that close is accepted without a
                // ray.
                if (dir.lengthSqr() > 0.0001) {
                    // start outside the lamp's own block so the ray
                    // doesn't hit its own housing
                    Vec3 from = lamp.add(dir.normalize().scale(0.75));
                    BlockHitResult hit = sl.clip(
                            new ClipContext(from, to,
                                    ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE,
                                    CollisionContext.empty()));
                    if (hit.getType() != HitResult.Type.MISS
                            && !hit.getBlockPos().equals(top)) {
                        continue;
                    }
                }
                want.add(top.asLong());
            }
        }
        // remove lights that are no longer wanted
        for (long l : lights) {
            if (!want.contains(l)) {
                BlockPos b = BlockPos.of(l);
                // Removed only if it is still a light block, so anything placed there since is
                // left alone.
                if (sl.isLoaded(b)
                        && sl.getBlockState(b).is(Blocks.LIGHT)) {
                    // UPDATE_CLIENTS sends the change to clients without neighbour updates.
                    sl.setBlock(b, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                }
            }
        }
        // place new ones, only into air
        for (long l : want) {
            BlockPos b = BlockPos.of(l);
            BlockState s = sl.getBlockState(b);
            // A wanted spot that already holds a light is left as it is.
            if (s.isAir()) {
                sl.setBlock(b, LIT, Block.UPDATE_CLIENTS);
            }
        }
        // Tracking is replaced by the latest sample, which drives the next removal pass.
        lights = new ArrayList<>(want);
        setChanged();
    }

    /** Removes all placed light blocks. */
    public void darken() {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        for (long l : lights) {
            BlockPos b = BlockPos.of(l);
            if (sl.isLoaded(b)
                    && sl.getBlockState(b).is(Blocks.LIGHT)) {
                sl.setBlock(b, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
        }
        lights.clear();
    }

    /** number of light blocks currently placed */
    public int lightCount() {
        return lights.size();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Lights are cleared before the parent's removal handling runs.
        darken();
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public void readFromNBT(CompoundTag nbt) {
        super.readFromNBT(nbt);
        lights = new ArrayList<>();
        // A missing array reads as empty, so an old save starts with no tracked lights.
        for (long l : nbt.getLongArray("Lights").orElse(new long[0])) {
            lights.add(l);
        }
    }

    @Override
    public CompoundTag writeToNBT(CompoundTag nbt) {
        super.writeToNBT(nbt);
        nbt.putLongArray("Lights", lights.stream().mapToLong(Long::longValue).toArray());
        return nbt;
    }
}
