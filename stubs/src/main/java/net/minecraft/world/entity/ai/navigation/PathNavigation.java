// Stand-in for the game API: finds paths for a mob and steers its move control along them, with stuck detection.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected float maxDistanceToWaypoint = 0.5F;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    private BlockPos targetPos;
    private float maxVisitedNodesMultiplier = 1.0F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Mth.floor(mob.getAttributeBaseValue(Attributes.FOLLOW_RANGE) * 16.0D));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract Vec3 getTempMobPos();

    protected abstract boolean canUpdatePath();

    public void setCanFloat(boolean canFloat) { nodeEvaluator.setCanFloat(canFloat); }

    public boolean canFloat() { return nodeEvaluator.canFloat(); }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    public Path createPath(BlockPos pos, int accuracy) { return createPath(Set.of(pos), 8, false, accuracy); }

    public Path createPath(Entity entity, int accuracy) { return createPath(Set.of(entity.blockPosition()), 16, true, accuracy); }

    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        if (targets.isEmpty() || mob.getY() < level.getMinBuildHeight() || !canUpdatePath()) return null;
        if (path != null && !path.isDone() && targets.contains(targetPos)) return path;
        float range = (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        // This searches the whole level, so regionOffset and offsetUpward have no effect; the game
        // searches only a region of range plus regionOffset around the mob's block, one block
        // higher when offsetUpward is set.
        Path found = pathFinder.findPath(level, mob, targets, range, accuracy, maxVisitedNodesMultiplier);
        if (found != null && found.getTarget() != null) {
            targetPos = found.getTarget();
            resetStuckTimeout();
        }
        return found;
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }

    public boolean moveTo(Entity entity, double speed) {
        Path found = createPath(entity, 1);
        return found != null && moveTo(found, speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        if (!newPath.sameAs(path)) path = newPath;
        // Unlike the game, the new path is not trimmed before use, and a path with no nodes is not
        // refused here.
        if (isDone()) return false;
        speedModifier = speed;
        Vec3 pos = getTempMobPos();
        lastStuckCheck = tick;
        lastStuckCheckPos = pos;
        return true;
    }

    public Path getPath() { return path; }

    public void tick() {
        tick++;
        if (isDone()) return;
        if (canUpdatePath()) {
            followThePath();
        } else if (path != null && !path.isDone()) {
            Vec3 pos = getTempMobPos(), next = path.getNextEntityPos(mob);
            if (pos.y > next.y && !mob.onGround() && Mth.floor(pos.x) == Mth.floor(next.x) && Mth.floor(pos.z) == Mth.floor(next.z)) path.advance();
        }
        if (!isDone()) {
            Vec3 next = path.getNextEntityPos(mob);
            mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
        }
    }

    protected void followThePath() {
        Vec3 pos = getTempMobPos();
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        BlockPos next = path.getNextNodePos();
        double dx = Math.abs(mob.getX() - (next.getX() + 0.5D)), dy = Math.abs(mob.getY() - next.getY()), dz = Math.abs(mob.getZ() - (next.getZ() + 0.5D));
        boolean reached = dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0D;
        if (reached || canCutCorner(path.getNextNode().type) && shouldTargetNextNodeInDirection(pos)) path.advance();
        doStuckDetection(pos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3 pos) {
        if (path.getNextNodeIndex() + 1 >= path.getNodeCount()) return false;
        Vec3 next = Vec3.atBottomCenterOf(path.getNextNodePos());
        if (!pos.closerThan(next, 2.0D)) return false;
        if (canMoveDirectly(pos, path.getNextEntityPos(mob))) return true;
        Vec3 after = Vec3.atBottomCenterOf(path.getNodePos(path.getNextNodeIndex() + 1));
        Vec3 toNext = next.subtract(pos), toAfter = after.subtract(pos);
        double nextDist = toNext.lengthSqr(), afterDist = toAfter.lengthSqr();
        boolean closerToAfter = afterDist < nextDist, nearNext = nextDist < 0.5D;
        if (!closerToAfter && !nearNext) return false;
        return toNext.normalize().dot(toAfter.normalize()) < 0.0D;
    }

    protected void doStuckDetection(Vec3 pos) {
        if (tick - lastStuckCheck > 100) {
            float speed = mob.getSpeed() >= 1.0F ? mob.getSpeed() : mob.getSpeed() * mob.getSpeed();
            // Only the 100-tick distance test is done here; the game also times out a node the mob
            // takes too long to reach and keeps an isStuck flag.
            if (pos.distanceToSqr(lastStuckCheckPos) < speed * 100 * 0.25F * speed * 100 * 0.25F) stop();
            lastStuckCheck = tick;
            lastStuckCheckPos = pos;
        }
    }

    private void resetStuckTimeout() {
        lastStuckCheck = tick;
        lastStuckCheckPos = mob.position();
    }

    public boolean isDone() { return path == null || path.isDone(); }

    public void stop() { path = null; }

    protected boolean canMoveDirectly(Vec3 from, Vec3 to) { return false; }

    public boolean canCutCorner(PathType type) { return type != PathType.DANGER_FIRE && type != PathType.DANGER_OTHER && type != PathType.WALKABLE_DOOR; }
}
