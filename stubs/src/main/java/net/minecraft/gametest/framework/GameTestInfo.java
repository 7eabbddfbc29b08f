// Stand-in for the game API: one game test placed in a level, holding its schedule, listeners and outcome.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

public class GameTestInfo {
    private final TestFunction function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final Vec3i size;
    private final List<GameTestListener> listeners = new ArrayList<>();
    final Map<Long, List<Runnable>> runAtTick = new HashMap<>();
    final List<Runnable> everyTick = new ArrayList<>();
    private long tick;
    private boolean done;
    private Throwable error;

    public GameTestInfo(TestFunction function, ServerLevel level, BlockPos origin, Vec3i size) {
        this.function = function;
        this.level = level;
        this.origin = origin;
        this.size = size;
    }

    public String getTestName() { return function.testName(); }

    public int maxAttempts() { return function.maxAttempts(); }

    public ServerLevel getLevel() { return level; }

    public BlockPos getStructureBlockPos() { return origin; }

    public AABB getStructureBounds() { return new AABB(origin.getX(), origin.getY(), origin.getZ(),
            origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ()); }

    public long getTick() { return tick; }

    public void addListener(GameTestListener listener) { listeners.add(listener); }

    public Throwable getError() { return error; }

    /**
     * Only sets the done flag; the game's version also finishes the test and tells its listeners
     * that it passed.
     */
    public void succeed() { done = true; }
}
