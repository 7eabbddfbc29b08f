// Stand-in for the game API: an explosion that hurts nearby entities and, when allowed, breaks blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /** Finds the blocks to break and hurts entities within twice the radius, less with distance. */
    public void explode() {
        if (radius <= 0) return;
        if (blockInteraction != BlockInteraction.KEEP) {
            int r = (int) Math.ceil(radius);
            for (int dx = -r; dx <= r; dx++)
                for (int dy = -r; dy <= r; dy++)
                    for (int dz = -r; dz <= r; dz++) {
                        // A solid sphere and a resistance cut-off replace the game's random rays.
                        if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                        BlockPos pos = BlockPos.containing(x + dx, y + dy, z + dz);
                        BlockState state = level.getBlockState(pos);
                        if (!state.isAir() && state.getBlock().getExplosionResistance() < radius * 4) toBlow.add(pos);
                    }
        }
        double reach = radius * 2;
        Vec3 centre = new Vec3(x, y, z);
        for (Entity entity : level.getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach))) {
            double distance = Math.sqrt(entity.distanceToSqr(centre)) / reach;
            if (distance > 1) continue;
            double impact = 1 - distance;
            // The game's exposure factor is left out, so walls give no shelter.
            entity.hurtOrSimulate(level.damageSources().explosion(this), (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
        }
    }

    public void finalizeExplosion(boolean spawnParticles) {
        // Only DESTROY drops items here; the game also drops under DESTROY_WITH_DECAY and breaks
        // nothing under TRIGGER_BLOCK.
        for (BlockPos pos : toBlow) level.destroyBlock(pos, blockInteraction == BlockInteraction.DESTROY, source);
    }

    @Nullable public Entity getDirectSourceEntity() { return source; }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
