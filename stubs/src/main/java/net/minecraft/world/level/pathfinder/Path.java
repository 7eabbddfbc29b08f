// Stand-in for the game API: a found path (nodes, next node index, target, whether it reaches).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The game's Path also lets callers set the next index, truncate or replace nodes and read the end
 * node; this stub has none of those.
 */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public Node getNode(int index) { return nodes.get(index); }

    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = nodes.get(index);
        double half = (int) (entity.getBbWidth() + 1.0F) * 0.5D;
        return new Vec3(node.x + half, node.y, node.z + half);
    }

    public BlockPos getNodePos(int index) { return nodes.get(index).asBlockPos(); }

    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }

    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }

    public Node getNextNode() { return nodes.get(nextNodeIndex); }

    public boolean sameAs(Path other) {
        if (other == null || other.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) if (!nodes.get(i).equals(other.nodes.get(i))) return false;
        return true;
    }

    public boolean canReach() { return reached; }

    public BlockPos getTarget() { return target; }

    @Override
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
