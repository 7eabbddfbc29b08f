// Stand-in for the game API: one node of a path.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int x, y, z;
    public int heapIdx = -1;
    public float g, h, f, walkedDistance, costMalus;
    public Node cameFrom;
    public boolean closed;
    public PathType type = PathType.BLOCKED;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float distanceTo(Node other) { return Mth.sqrt(distanceToSqr(other)); }

    public float distanceToSqr(Node other) {
        float dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(BlockPos pos) { return Mth.sqrt((float) pos.distSqr(asBlockPos())); }

    public float distanceManhattan(BlockPos pos) { return Math.abs(pos.getX() - x) + Math.abs(pos.getY() - y) + Math.abs(pos.getZ() - z); }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    public boolean inOpenSet() { return heapIdx >= 0; }

    @Override
    public boolean equals(Object o) { return o instanceof Node n && x == n.x && y == n.y && z == n.z; }

    @Override
    public int hashCode() { return (y & 0xFF) | (x & 0x7FFF) << 8 | (z & 0x7FFF) << 24 | (x < 0 ? Integer.MIN_VALUE : 0) | (z < 0 ? 0x8000 : 0); }

    @Override
    public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
