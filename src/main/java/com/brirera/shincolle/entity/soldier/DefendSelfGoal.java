package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.story.Battle;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.component.SwingAnimation;

/**
 * Simple melee self-defense goal: every 10 ticks it scans a radius around the mob for the nearest foe,
 * walks up to it and strikes it with a short cooldown, pushing it back on each hit.
 *
 * Who counts as a foe: a non-surrendered soldier carrying the opposing faction's garrison tag, any hostile
 * ship, or a Monster that does not carry this mob's own faction garrison tag.
 */
public class DefendSelfGoal extends Goal {
    private final PathfinderMob mob;
    private final double reach;
    private final float damage;
    private LivingEntity foe;
    private int wait;

    public DefendSelfGoal(PathfinderMob mob, double reach, float damage) {
        this.mob = mob;
        this.reach = reach;
        this.damage = damage;
        // MOVE and LOOK keep lower-priority goals that also steer or turn the head from running
        // alongside this one.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** The soldier's own faction index read from its look, or -1 if it has no soldier look. */
    private int faction() {
        return mob instanceof EntitySoldierMob s && s.hasLook() ? SoldierLook.get(s.getLook(), SoldierLook.FACTION) : -1;
    }

    private boolean foe(LivingEntity e) {
        if (!e.isAlive() || e == mob) return false;
        int mine = faction();
        if (e instanceof EntitySoldierMob s) {                                       // soldiers: only the opposing faction
            // A mob without a soldier look (mine < 0) never treats soldiers as foes, and a
            // surrendered soldier is always spared.
            if (s.isSurrendered() || mine < 0) return false;
            // The opposing tag is 1 - mine, so faction 0 looks for garrison tag 1 and faction 1
            // for tag 0.
            return e.entityTags().contains(Battle.garrisonTag(1 - mine));
        }
        if (e instanceof BasicEntityShipHostile) return true;      // hostile ships
        // With no faction (-1) the index clamps to 0, so monsters carrying faction 0's garrison
        // tag are still left alone.
        return e instanceof Monster && !e.entityTags().contains(Battle.garrisonTag(Math.max(0, mine))); // mobs, minus our own faction
    }

    @Override
    public boolean canUse() {
        // The start check runs only on every 10th tick, so a new foe can be noticed up to 9 ticks
        // late.
        if (mob.isNoAi() || (mob.tickCount + mob.getId()) % 10 != 0) return false;
        LivingEntity best = null;
        // Starting at reach squared keeps only entities strictly inside the reach sphere, not the
        // box corners; reach 5 gives 25.
        double bd = reach * reach;
        for (LivingEntity e : mob.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(reach), this::foe)) {
            double d = e.distanceToSqr(mob);
            if (d < bd) { bd = d; best = e; }
        }
        foe = best;
        return best != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Chasing continues out to reach + 2, so a foe at the edge does not flicker the goal;
        // reach 5 allows up to 49 squared, 7 blocks.
        return foe != null && foe(foe) && foe.distanceToSqr(mob) < (reach + 2) * (reach + 2) && !mob.isNoAi();
    }

    @Override
    public void start() {
        // With wait at 0 the first --wait yields -1, so the first strike lands as soon as the foe
        // is in contact range.
        wait = 0;
    }

    @Override
    public void stop() {
        foe = null;
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (foe == null) return;
        mob.getLookControl().setLookAt(foe, 30f, 30f);
        double d = foe.distanceToSqr(mob);
        // Walking stops at 2.6 blocks while strikes reach 2.8, so the stopping point is always
        // inside striking range.
        if (d > 2.6 * 2.6) mob.getNavigation().moveTo(foe, 0.8);   // close in (the navigation does the pathing)
        else mob.getNavigation().stop();

        // --wait runs before the range test, so the cooldown keeps counting down while closing in;
        // 25 gives at most one strike per 25 ticks.
        if (--wait > 0 || d > 2.8 * 2.8) return;   // swing cadence + contact range
        // Damage is dealt only on the server; the client returns here without resetting the
        // cooldown.
        if (!(mob.level() instanceof ServerLevel sl)) return;
        wait = 25;
        mob.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        foe.hurtServer(sl, mob.damageSources().mobAttack(mob), damage);
        // len is floored at 0.1 so a foe standing on the mob's position gives no division by zero.
        final double dx = foe.getX() - mob.getX(), dz = foe.getZ() - mob.getZ(), len = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
        foe.push(dx / len * 0.35, 0.1, dz / len * 0.35);               // the impact shoves the target back
    }
}
