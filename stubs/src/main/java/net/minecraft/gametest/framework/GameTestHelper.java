// Stand-in for the game API: what a game test method works with, relative to its test's structure origin.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) { this.testInfo = testInfo; }

    public ServerLevel getLevel() { return testInfo.getLevel(); }

    public long getTick() { return testInfo.getTick(); }

    public BlockPos absolutePos(BlockPos pos) { return testInfo.getStructureBlockPos().offset(pos); }

    public BlockPos relativePos(BlockPos pos) { return pos.subtract(testInfo.getStructureBlockPos()); }

    public Vec3 absoluteVec(Vec3 vec) { return Vec3.atLowerCornerOf(testInfo.getStructureBlockPos()).add(vec); }

    public Vec3 relativeVec(Vec3 vec) { return vec.subtract(Vec3.atLowerCornerOf(testInfo.getStructureBlockPos())); }

    public void setBlock(int x, int y, int z, Block block) { setBlock(new BlockPos(x, y, z), block); }

    public void setBlock(BlockPos pos, Block block) { setBlock(pos, block.defaultBlockState()); }

    /**
     * Uses a plain offset from the structure origin; the game's helper also rotates the position
     * by the test's rotation, which this stub has no notion of.
     */
    public void setBlock(BlockPos pos, BlockState state) { getLevel().setBlock(absolutePos(pos), state, 3); }

    public BlockState getBlockState(BlockPos pos) { return getLevel().getBlockState(absolutePos(pos)); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = getLevel().getBlockEntity(absolutePos(pos));
        if (blockEntity == null) throw new GameTestAssertException("Missing block entity at " + pos);
        return (T) blockEntity;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void succeed() { testInfo.succeed(); }

    /** Succeeds on the first tick the criterion runs without an assertion failure. */
    public void succeedWhen(Runnable criterion) {
        testInfo.everyTick.add(() -> {
            try {
                criterion.run();
                testInfo.succeed();
            } catch (GameTestAssertException notYet) {
                // tried again next tick
            }
        });
    }

    public void onEachTick(Runnable action) { testInfo.everyTick.add(action); }

    public void runAtTickTime(long tick, Runnable action) { testInfo.runAtTick.computeIfAbsent(tick, t -> new ArrayList<>()).add(action); }

    public void runAfterDelay(long delay, Runnable action) { runAtTickTime(testInfo.getTick() + delay, action); }
}
