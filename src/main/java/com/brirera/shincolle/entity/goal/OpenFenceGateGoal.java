package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.ShipEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Opens a closed fence gate found a few nodes ahead on the ship's path and
 * closes it again once the ship has stayed clear of it for a while, or the
 * goal times out.
 */
public final class OpenFenceGateGoal extends Goal {

    /** Path nodes beyond the next one that are checked for a gate. */
    private static final int NODES_AHEAD = 2;
    /** Ticks spent clear of the gate before it is closed. */
    private static final int CLOSE_DELAY_TICKS = 10;
    /** Maximum ticks this goal stays active. */
    private static final int GIVE_UP_TICKS = 100;

    private final ShipEntity ship;
    private BlockPos gate;
    private boolean opened;
    /** Ticks since this goal started. */
    private int age;
    /** Consecutive ticks spent clear of the gate. */
    private int passedFor;

    public OpenFenceGateGoal(ShipEntity ship) {
        this.ship = ship;
        // No flags, so it runs alongside the goals that move the ship.
        setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean canUse() {
        if (ship.level().isClientSide()) {
            return false;
        }
        Path path = ship.getNavigation().getPath();
        if (path == null || path.isDone()) {
            return false;
        }
        int from = path.getNextNodeIndex();
        // Squared (width + 1); with the extra 1.0 below, width 0.6 gives 3.56, about 1.9 blocks to
        // the gate's centre.
        double reach = (ship.getBbWidth() + 1.0F) * (ship.getBbWidth() + 1.0F);
        // Scans the next node and NODES_AHEAD more, capped at the path's end.
        for (int i = from; i < Math.min(path.getNodeCount(), from + NODES_AHEAD + 1); i++) {
            BlockPos node = path.getNode(i).asBlockPos();
            // Check both the node and the block above it.
            for (BlockPos pos : new BlockPos[] {node, node.above()}) {
                BlockState state = ship.level().getBlockState(pos);
                if (state.getBlock() instanceof FenceGateBlock
                        && !state.getValue(FenceGateBlock.OPEN)
                        && ship.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                                <= reach + 1.0) {
                    gate = pos;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void start() {
        age = 0;
        passedFor = 0;
        BlockState state = ship.level().getBlockState(gate);
        if (state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN)) {
            // Flags 10 send the change to clients without neighbour updates.
            ship.level().setBlock(gate, state.setValue(FenceGateBlock.OPEN, true), 10);
            // Gate open sound
            ship.level().levelEvent(null, 1008, gate, 0);
            // Only a gate this goal opened is tracked; otherwise canContinueToUse fails at once
            // and stop leaves the gate alone.
            opened = true;
        }
    }

    @Override
    public boolean canContinueToUse() {
        return opened && gate != null && age < GIVE_UP_TICKS && passedFor < CLOSE_DELAY_TICKS;
    }

    @Override
    public void tick() {
        age++;
        // Count the ticks the ship has spent clear of the gate.
        double distance = ship.distanceToSqr(gate.getX() + 0.5, gate.getY() + 0.5, gate.getZ() + 0.5);
        // Wider than the opening reach, e.g. width 0.6 gives 2.1 blocks, so the ship must move
        // well past the gate.
        double clear = (ship.getBbWidth() + 1.5F) * (ship.getBbWidth() + 1.5F);
        // Coming back near the gate restarts the count.
        passedFor = distance > clear ? passedFor + 1 : 0;
    }

    @Override
    public void stop() {
        if (opened && gate != null) {
            BlockState state = ship.level().getBlockState(gate);
            // A gate already closed or replaced is left as it is.
            if (state.getBlock() instanceof FenceGateBlock && state.getValue(FenceGateBlock.OPEN)) {
                ship.level().setBlock(gate, state.setValue(FenceGateBlock.OPEN, false), 10);
                ship.level().levelEvent(null, 1014, gate, 0);
            }
        }
        opened = false;
        gate = null;
    }

}
