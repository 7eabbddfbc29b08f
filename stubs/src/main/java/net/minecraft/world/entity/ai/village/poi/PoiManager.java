// Stand-in for the game API: the points of interest of a level: the blocks of the known kinds, found by looking.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PoiManager {
    private final Level level;

    public PoiManager(Level level) { this.level = level; }

    /** Every point of interest of a matching kind within the radius (the stand-in keeps no claims: every occupancy matches). */
    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos center, int radius, Occupancy occupancy) {
        List<PoiRecord> found = new ArrayList<>();
        long r2 = (long) radius * radius;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            if (pos.distSqr(center) > r2) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            for (Holder<PoiType> type : PoiTypes.HOLDERS.values())
                if (type.value().is(state) && typePredicate.test(type)) found.add(new PoiRecord(pos.immutable(), type));
        }
        return found.stream();
    }

    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }
}
