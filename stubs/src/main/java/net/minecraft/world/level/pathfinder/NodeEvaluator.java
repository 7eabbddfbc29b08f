// Stand-in for the game API: turns level positions into path nodes for a mob.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;

public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected final Map<BlockPos, Node> nodes = new HashMap<>();
    protected int entityWidth, entityHeight;
    protected boolean canPassDoors = true, canOpenDoors, canFloat;

    public void prepare(CollisionGetter level, Mob mob) {
        this.currentContext = new PathfindingContext(level, mob);
        this.mob = mob;
        nodes.clear();
        entityWidth = Mth.floor(mob.getBbWidth() + 1.0F);
        entityHeight = Mth.floor(mob.getBbHeight() + 1.0F);
    }

    public void done() {
        currentContext = null;
        mob = null;
    }

    protected Node getNode(int x, int y, int z) { return nodes.computeIfAbsent(new BlockPos(x, y, z), p -> new Node(x, y, z)); }

    public abstract Node getStart();

    public abstract int getNeighbors(Node[] neighbors, Node node);

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public abstract PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob);

    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }

    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }

    public boolean canPassDoors() { return canPassDoors; }

    public boolean canOpenDoors() { return canOpenDoors; }

    public boolean canFloat() { return canFloat; }
}
