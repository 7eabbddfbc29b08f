// Stand-in for the game API: finds a wooden door on the mob's path and opens or closes it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public abstract class DoorInteractGoal extends Goal {
    protected Mob mob;
    protected BlockPos doorPos = BlockPos.ZERO;
    protected boolean hasDoor;
    private boolean passed;
    private float doorOpenDirX, doorOpenDirZ;

    public DoorInteractGoal(Mob mob) { this.mob = mob; }

    private boolean isWoodenDoor(BlockPos pos) { return mob.level().getBlockState(pos).is(BlockTags.WOODEN_DOORS); }

    /**
     * The game opens the door through its door block, which also plays the door sound and emits a
     * game event, whereas this writes the OPEN property straight onto the door and the blocks
     * above and below, with no sound or event.
     */
    protected void setOpen(boolean open) {
        if (!hasDoor) return;
        for (BlockPos pos : new BlockPos[] {doorPos, doorPos.above(), doorPos.below()}) {
            BlockState state = mob.level().getBlockState(pos);
            if (state.is(BlockTags.WOODEN_DOORS) && state.getValue(BlockStateProperties.OPEN) != open) {
                mob.level().setBlock(pos, state.setValue(BlockStateProperties.OPEN, open), 10);
            }
        }
    }

    @Override
    public boolean canUse() {
        if (!(mob.getNavigation() instanceof GroundPathNavigation navigation) || !mob.horizontalCollision) return false;
        Path path = navigation.getPath();
        if (path == null || path.isDone() || !navigation.canOpenDoors()) return false;
        for (int i = 0; i < Math.min(path.getNextNodeIndex() + 2, path.getNodeCount()); i++) {
            Node node = path.getNode(i);
            doorPos = new BlockPos(node.x, node.y + 1, node.z);
            if (mob.distanceToSqr(doorPos.getX(), mob.getY(), doorPos.getZ()) <= 2.25D) {
                hasDoor = isWoodenDoor(doorPos);
                if (hasDoor) return true;
            }
        }
        doorPos = mob.blockPosition().above();
        hasDoor = isWoodenDoor(doorPos);
        return hasDoor;
    }

    @Override
    public boolean canContinueToUse() { return !passed; }

    @Override
    public void start() {
        passed = false;
        doorOpenDirX = (float) (doorPos.getX() + 0.5D - mob.getX());
        doorOpenDirZ = (float) (doorPos.getZ() + 0.5D - mob.getZ());
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        float dx = (float) (doorPos.getX() + 0.5D - mob.getX()), dz = (float) (doorPos.getZ() + 0.5D - mob.getZ());
        if (doorOpenDirX * dx + doorOpenDirZ * dz < 0.0F) passed = true;
    }
}
