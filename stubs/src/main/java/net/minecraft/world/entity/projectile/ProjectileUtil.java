// Stand-in for the game API: ray tests of projectiles against entities.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity whose box the segment start-end crosses, within maxDistanceSqr of start. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = entity.getBoundingBox().inflate(entity.getPickRadius());
            java.util.Optional<Vec3> clip = bounds.clip(start, end);
            if (bounds.contains(start)) {
                if (best >= 0.0D) {
                    hit = entity;
                    hitPos = clip.orElse(start);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                // Unlike the game, this takes an entity riding the same root vehicle as the
                // shooter like any other; there such an entity is taken only while best is 0, and
                // best is left unchanged.
                if (d < best || best == 0.0D) {
                    hit = entity;
                    hitPos = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            java.util.Optional<Vec3> clip = entity.getBoundingBox().inflate(0.3D).clip(start, end);
            if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) {
                    hit = entity;
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit);
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 start = projectile.position(), end = start.add(motion);
        HitResult result = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (result.getType() != HitResult.Type.MISS) end = result.getLocation();
        HitResult entity = getEntityHitResult(level, projectile, start, end, projectile.getBoundingBox().expandTowards(motion).inflate(1.0D), filter);
        return entity != null ? entity : result;
    }
}
