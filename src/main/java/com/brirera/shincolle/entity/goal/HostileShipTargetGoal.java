/*
 * Chooses a target for a ship that has none. It gathers living entities in a box around the ship
 * that pass the hostile-ship check, with players included only when the config allows. These are
 * sorted nearest first and handed, with the ship's random source, to LegacyTargetPick. canUse
 * stores the pick in candidate and start moves it into the ship's target. The target is then kept
 * while it still passes the check and stays within follow range.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.config.HostileAttributeConfig;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.combat.LegacyTargetPick;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class HostileShipTargetGoal extends Goal {
    private final ShipEntity ship;
    private LivingEntity candidate;

    public HostileShipTargetGoal(ShipEntity ship) {
        this.ship = ship;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Searches only when the ship has no target, so a target set elsewhere is never replaced
        // here.
        if (ship.getTarget() != null) return false;
        double range = ShipTargetPolicy.searchRange(ship);
        // Vertical reach is three quarters of the horizontal: range 16 adds 16 blocks sideways and
        // 12 up and down beyond the bounding box.
        AABB box = ship.getBoundingBox().inflate(range, range * 0.75D, range);
        List<LivingEntity> targets = ship.level().getEntitiesOfClass(LivingEntity.class, box, candidate ->
                ShipTargetPolicy.isHostileShipTarget(candidate)
                        && (!(candidate instanceof Player) || HostileAttributeConfig.attackPlayers()));
        candidate = LegacyTargetPick.pick(targets.stream()
                .sorted(Comparator.comparingDouble(ship::distanceToSqr))
                .toList(), ship.getRandom());
        return candidate != null;
    }

    @Override
    public void start() {
        ship.setTarget(candidate);
        // Cleared so a stale pick cannot leak into a later start.
        candidate = null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = ship.getTarget();
        if (target == null || !ShipTargetPolicy.isHostileShipTarget(target)) return false;
        // Keeping uses the follow range attribute, which can differ from the search range used to
        // find the target.
        double range = ship.getAttributeValue(Attributes.FOLLOW_RANGE);
        return ship.distanceToSqr(target) <= range * range;
    }

    @Override
    public void stop() {
        // Clearing the ship's target also ends the melee goal, whose canContinueToUse requires the
        // target to match.
        ship.setTarget(null);
        candidate = null;
    }
}
