/*
 * Replaces the mob's move control with one that turns toward the wanted point by at most 30
 * degrees per tick and drives forward at a speed scaled down near the target, when badly misaimed,
 * and on ordinary land. Each MOVE_TO order is consumed in one tick, so navigation must re-issue it
 * every tick to keep moving. Existing horizontal velocity is trimmed to the commanded speed unless
 * the ship reports a recent external push.
 */
package com.brirera.shincolle.entity.movement;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

public final class ShipMoveControl extends MoveControl {

    private static final float MAX_TURN_DEGREES = 30f;

    private static final double APPROACH_SLOWDOWN_DISTANCE = 1.0;

    private static final double LAND_MOVEMENT_SCALE = 0.9090909090909091;

    public ShipMoveControl(Mob mob) {
        super(mob);
    }

    @Override
    public void tick() {
        // Forward input is reset first so any early return leaves the mob without forward drive.
        mob.setZza(0f);
        if (operation != Operation.MOVE_TO) {
            mob.setSpeed(0f);
            return;
        }
        // The order is consumed here; without a fresh MOVE_TO next tick the branch above stops the
        // mob.
        operation = Operation.WAIT;

        final double dx = wantedX - mob.getX();
        final double dy = wantedY - mob.getY();
        final double dz = wantedZ - mob.getZ();
        final double horizontalDistanceSquared = dx * dx + dz * dz;
        // Within about 0.001 blocks horizontally the target counts as reached; this also keeps
        // atan2 away from a zero vector.
        if (horizontalDistanceSquared < 1.0E-6) {
            mob.setSpeed(0f);
            return;
        }

        final double horizontalDistance = Math.sqrt(horizontalDistanceSquared);
        // The constant converts radians to degrees, and subtracting 90 aligns the angle with
        // Minecraft yaw, where facing +Z is 0.
        final float targetYaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        final float yawError = Mth.wrapDegrees(targetYaw - mob.getYRot());
        mob.setYRot(rotlerp(mob.getYRot(), targetYaw, MAX_TURN_DEGREES));
        mob.yBodyRot = mob.getYRot();

        final double approachScale = Math.min(1.0, horizontalDistance / APPROACH_SLOWDOWN_DISTANCE);
        // Speed falls with heading error: 0 degrees gives 1.0, 60 gives 0.5, and 90 or more gives
        // 0, so the ship turns in place before moving off.
        final double steeringScale = Math.max(0.0, Math.cos(Math.toRadians(Math.abs(yawError))));
        // Ground travel is slowed only when out of water and not following a surface route; a
        // routed ship keeps full speed across land legs.
        final boolean ordinaryLandMovement = !mob.isInWater()
                && (!(mob instanceof ShipEntity ship) || !ship.hasActiveSurfaceRoute());
        final double terrainScale = ordinaryLandMovement ? LAND_MOVEMENT_SCALE : 1.0;
        final double commandedSpeed = speedModifier * approachScale * steeringScale
                * terrainScale * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);

        final Vec3 velocity = mob.getDeltaMovement();
        final double horizontalVelocity = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        final boolean preserveExternalVelocity = mob instanceof ShipEntity ship
                && ship.hasRecentExternalHorizontalImpulse();
        // A zero command stops horizontal drift at once while keeping vertical velocity, for
        // buoyancy or gravity.
        if (!preserveExternalVelocity && commandedSpeed == 0.0) {
            mob.setDeltaMovement(0.0, velocity.y, 0.0);
        } else if (!preserveExternalVelocity && horizontalVelocity > commandedSpeed) {
            final double velocityScale = commandedSpeed / horizontalVelocity;
            mob.setDeltaMovement(velocity.x * velocityScale, velocity.y, velocity.z * velocityScale);
        }
        mob.setSpeed((float) commandedSpeed);
        // Forward input is set only while some steering component remains, matching the zero speed
        // past 90 degrees.
        mob.setZza(steeringScale > 0.0 ? 1f : 0f);

        // On land, a wall hit with a target higher than one step triggers a jump; in water no jump
        // is tried.
        if (!mob.isInWater() && mob.horizontalCollision && dy > mob.maxUpStep()) {
            mob.getJumpControl().jump();
        }
    }
}
