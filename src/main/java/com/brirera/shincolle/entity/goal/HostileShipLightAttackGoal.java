/*
 * Makes a ship stop and fire light shells at its current target while that target is a hostile
 * ship inside the light attack range band. canContinueToUse repeats canUse. tick stops navigation,
 * looks at the target and counts the cooldown down. Once the cooldown is spent and the target is
 * in sight, it launches a shell, shows the muzzle effect and resets the cooldown from the
 * definition.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.projectile.LightShellEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Fires light shells at a hostile ship target within light attack range,
 * aimed along the ship's own line of sight.
 */
public final class HostileShipLightAttackGoal extends Goal {

    private final ShipEntity ship;
    /**
     * Not reset between runs, so a pending cooldown carries over; it starts at 0, so the first
     * tick with sight fires.
     */
    private int cooldown;

    public HostileShipLightAttackGoal(final ShipEntity ship) {
        this.ship = ship;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final LivingEntity target = ship.getTarget();
        if (target == null || !ShipTargetPolicy.isHostileShipTarget(target)) {
            return false;
        }
        final double distance = ship.distanceTo(target);
        // Both range bounds come from the ship definition, and the test is inclusive at each end.
        return distance >= ship.definition().minimumLightAttackRange()
                && distance <= ship.definition().maximumLightAttackRange();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void tick() {
        final LivingEntity target = ship.getTarget();
        if (target == null) {
            return;
        }
        ship.getNavigation().stop();
        ship.getLookControl().setLookAt(target, 20.0F, ship.getMaxHeadXRot());
        // Each tick spends one unit, so a cooldown of N skips N ticks and fires on the next, once
        // every N + 1 ticks.
        if (cooldown > 0) {
            --cooldown;
            return;
        }
        if (!ship.getSensing().hasLineOfSight(target)) {
            return;
        }
        // The shell starts just below eye height and strikes the target directly.
        final LightShellEntity shell = new LightShellEntity(ship.level(), ship);
        shell.setLightAttackDamage(ship.hostileLightAttackDamage());
        // Accuracy and maximum light attack range set the shell's ballistics.
        shell.setBallistics(ship.hostileLightAttackAccuracy(), ship.definition().maximumLightAttackRange());
        shell.setNoGravity(true);
        shell.setPos(ship.getX(), ship.getEyeY() - 0.1D, ship.getZ());
        shell.strikeNow(target);
        ShipAttackEffects.lightMuzzle(ship, target);
        cooldown = ship.definition().lightAttackCooldownTicks();
    }
}
