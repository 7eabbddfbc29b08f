// Stand-in for the game API: turns a mob's head toward a wanted point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getX(), getWantedY(entity), entity.getZ(), yMax, xMax); }

    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yMax;
        xMaxRotAngle = xMax;
        lookAtCooldown = 2;
    }

    /**
     * The game also resets pitch to zero at the start of every tick and clamps head yaw to the
     * body while the mob is navigating, neither of which this tick does.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dz) > 1.0E-5F || Math.abs(dx) > 1.0E-5F) {
                mob.yHeadRot = rotateTowards(mob.yHeadRot, (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F, yMaxRotSpeed);
            }
            mob.setXRot(rotateTowards(mob.getXRot(), (float) (-(Mth.atan2(dy, h) * 180.0F / (float) Math.PI)), xMaxRotAngle));
        } else {
            mob.setXRot(0.0F);
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
    }

    protected float rotateTowards(float from, float to, float max) { return from + Mth.clamp(Mth.degreesDifference(from, to), -max, max); }

    private static double getWantedY(Entity entity) {
        return entity instanceof LivingEntity ? entity.getEyeY() : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0D;
    }
}
