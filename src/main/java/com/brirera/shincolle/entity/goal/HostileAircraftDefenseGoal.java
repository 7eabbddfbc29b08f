/*
 * Lets an enemy ship fire its light gun at carrier aircraft and floating forts owned by non-enemy
 * playable ships. canUse rescans every 8 ticks for such summons between minimum and maximum
 * light-attack range with line of sight, and keeps the nearest. tick aims at it and fires when the
 * gun is ready, resting the gun for its cooldown after a successful shot. No flags are claimed, so
 * the goal runs alongside movement and look goals.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.entity.projectile.FloatingFortEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;

public final class HostileAircraftDefenseGoal extends Goal {

    private static final int SCAN_INTERVAL_TICKS = 8;

    private final PlayableShipEntity ship;
    private Entity target;
    private int scanCountdown;

    public HostileAircraftDefenseGoal(final PlayableShipEntity ship) {
        this.ship = ship;
        this.setFlags(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean canUse() {
        // Only hostile ships fire on summons owned by non-hostile ships.
        if (!(ship instanceof Enemy) || ship.level().isClientSide() || ship.craneState() > 0 || !ship.canFireLightAttack()) {
            return false;
        }
        // scanCountdown starts at 0, so the first call scans at once; later calls skip 7 times and
        // scan on the eighth.
        if (--scanCountdown > 0) {
            return false;
        }
        scanCountdown = SCAN_INTERVAL_TICKS;
        final double range = ship.maximumLightAttackRange();
        // The query box is a cube of the maximum range; inRange then applies exact minimum and
        // maximum distance and line of sight.
        final List<Entity> candidates = ship.level().getEntitiesOfClass(Entity.class, ship.getBoundingBox().inflate(range), entity -> isOwnedSummon(entity) && inRange(entity));
        target = candidates.stream().min(Comparator.comparingDouble(ship::distanceToSqr)).orElse(null);
        return target != null;
    }

    private boolean inRange(final Entity entity) {
        final double distance = ship.distanceTo(entity);
        return distance >= ship.minimumLightAttackRange()
                && distance <= ship.maximumLightAttackRange()
                && ship.getSensing().hasLineOfSight(entity);
    }

    public static boolean isOwnedSummon(Entity entity) {
        // Entities of other types have no owner and never qualify, nor do summons owned by enemy
        // ships.
        final Entity owner = entity instanceof final CarrierAircraftEntity plane ? plane.getOwner()
                : entity instanceof final FloatingFortEntity fort ? fort.getOwner() : null;
        return entity.isAlive() && owner instanceof final PlayableShipEntity ownerShip && !(ownerShip instanceof Enemy);
    }

    @Override
    public boolean canContinueToUse() {
        // Readiness, distance band and sight are checked again each time, so the goal ends when
        // the gun is resting.
        return target != null && target.isAlive() && ship.lightGunReady() && inRange(target);
    }

    @Override
    public void tick() {
        if (target == null || !ship.lightGunReady()) { return; }
        ship.getLookControl().setLookAt(target, 30.0F, ship.getMaxHeadXRot());
        if (ship.fireLightAttack(target)) { ship.restLightGun(ship.lightAttackCooldownTicks()); }
    }

    @Override
    public void stop() {
        target = null;
    }
}
