// Stand-in for the game API: a block shape, kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }

    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> l = new ArrayList<>();
        for (AABB a : boxes) l.add(a.move(x, y, z));
        return new VoxelShape(l);
    }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB a : boxes) {
            AABB m = a.move(pos);
            var hit = m.clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestD) {
                bestD = hit.get().distanceToSqr(from);
                Vec3 h = hit.get();
                // The face is the axis of largest offset from the box center, not the face entered
                // as the game finds it: a top hit on a 1 by 0.2 box, 0.4 off center in x, gives
                // EAST.
                Direction face = Direction.getNearest(h.x - m.getCenter().x, h.y - m.getCenter().y, h.z - m.getCenter().z);
                best = new BlockHitResult(h, face, pos, m.contains(from));
            }
        }
        return best;
    }
}
