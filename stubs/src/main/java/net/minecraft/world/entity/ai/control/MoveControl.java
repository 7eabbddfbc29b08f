// Stand-in for the game API: turns a wanted position into the mob's rotation, speed and forward input.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl implements Control {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void tick() {
        if (operation == Operation.STRAFE) {
            float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            mob.setSpeed(speed);
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ(), dy = wantedY - mob.getY();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7D) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            // The game also jumps when the mob stands inside the collision shape of its own block,
            // doors and fences excepted; here only a rise above step height within reach starts a
            // jump.
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    protected float rotlerp(float from, float to, float max) {
        float delta = Mth.clamp(Mth.wrapDegrees(to - from), -max, max);
        float result = from + delta;
        if (result < 0.0F) result += 360.0F; else if (result > 360.0F) result -= 360.0F;
        return result;
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
