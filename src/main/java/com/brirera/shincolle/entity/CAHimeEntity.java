/*
 * Gives the ship night-time bonuses and an occasional push routine, both driven from aiStep on the
 * server. At night, every 128 ticks, applyNightMobility adds speed and jump effects if ring
 * effects are enabled, and combatRates adds 0.1 to all three rates. pushTarget and pushTicks form
 * a small state machine. findPushTarget or tryStartPushTarget fills them, and tickPushBehavior
 * walks toward the target each tick. cancelPush clears them after a shove, a timeout or a lost
 * target.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Heavy cruiser princess: stronger at night (combat rates and, with ring effects, speed and jump),
 * and now and then walks up to a nearby entity and shoves it.
 */
public final class CAHimeEntity extends PlayableShipEntity {
    /**
     * Null while idle. It is set only through tryStartPushTarget and cleared only through
     * cancelPush.
     */
    private LivingEntity pushTarget;
    private int pushTicks;

    public CAHimeEntity(EntityType<? extends CAHimeEntity> type, Level level) {
        super(type, level, ShipDefinitions.CA_HIME);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            return;
        }
        if (!level().isDay() && tickCount % 128 == 0) {
            applyNightMobility();
        }
        // Makes about one try in five every 256 ticks, and only while idle, free to move, not
        // riding and with grudge above zero.
        if (pushTarget == null && tickCount % 256 == 0 && getRandom().nextInt(5) == 0
                && !isOrderedToWait() && !isPassenger() && getGrudge() > 0) {
            findPushTarget();
        }
        // Runs on every server tick even when the start conditions fail, so a target set through
        // tryStartPushTarget is still chased.
        tickPushBehavior();
    }

    /**
     * Returns how many effects were applied, either 0 or 2. At level 100 both amplifiers are 2
     * (100/50 and 100/40), and both effects last 150 ticks.
     */
    public int applyNightMobility() {
        if (level().isDay() || !isRingEffectEnabled()) {
            return 0;
        }
        addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 150,
                getShipLevel() / 50, false, false));
        addEffect(new MobEffectInstance(MobEffects.JUMP, 150,
                getShipLevel() / 40, false, false));
        return 2;
    }

    @Override
    public CombatRates combatRates() {
        CombatRates base = super.combatRates();
        if (!level().isDay()) {
            base = base.plus(new CombatRates(0.1, 0.1, 0.1));
        }
        return base;
    }

    private void tickPushBehavior() {
        if (pushTarget == null) {
            return;
        }
        pushTicks++;
        // Gives up after 200 ticks of chasing, about ten seconds at the normal tick rate.
        if (!pushTarget.isAlive() || !pushTarget.isPushable() || pushTicks > 200) {
            cancelPush();
            return;
        }
        float distance = distanceTo(pushTarget);
        if (distance <= 2.5F) {
            // Converts yaw from degrees to radians. The vector (-sin, cos) is the facing
            // direction, so the shove goes 0.5 forward and 0.5 up.
            double yaw = getYRot() * Math.PI / 180.0;
            pushTarget.push(-Math.sin(yaw) * 0.5, 0.5, Math.cos(yaw) * 0.5);
            swing(InteractionHand.MAIN_HAND);
            cancelPush();
            return;
        }
        // Recomputes the path only every 32 ticks, not on every tick.
        if (tickCount % 32 == 0) {
            getNavigation().moveTo(pushTarget, 1.0);
        }
    }

    private void findPushTarget() {
        List<LivingEntity> candidates = level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(12.0, 6.0, 12.0), entity -> entity != this
                        && entity.isAlive() && entity.isPushable());
        if (candidates.isEmpty()) {
            return;
        }
        tryStartPushTarget(candidates.get(getRandom().nextInt(candidates.size())));
    }

    /** Starts walking towards the target to push it, if it is pushable and within 12 blocks. */
    public boolean tryStartPushTarget(LivingEntity target) {
        if (target == null || target == this || !target.isAlive() || !target.isPushable()
                || distanceToSqr(target) > 144.0) {
            return false;
        }
        this.pushTarget = target;
        this.pushTicks = 0;
        return true;
    }

    private void cancelPush() {
        pushTarget = null;
        pushTicks = 0;
    }

    public boolean isSeekingPushTarget() {
        return pushTarget != null;
    }
}
