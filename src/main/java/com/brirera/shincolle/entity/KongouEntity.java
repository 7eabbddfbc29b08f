/*
 * Defines the player-side Kongou battleship and the hooks her variants override. On the client,
 * aiStep emits funnel smoke every 4 ticks while the rigging is visible and she is not waiting. On
 * the server, it refreshes an aura on the owner's ships every 128 ticks while ring effects are
 * active and grudge remains. Landed melee hits and reported combat impacts both go through
 * applyWeakness. Its chance, duration and amplifier come from three overridable methods.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.projectile.CombatImpactListener;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Player-side Kongou: funnel smoke while her rigging is shown, a
 * maximum-health aura for friendly ships and weakness on struck targets.
 */
public class KongouEntity extends PlayableShipEntity implements CombatImpactListener {
    public KongouEntity(final EntityType<? extends KongouEntity> type, final Level level) {
        this(type, level, ShipDefinitions.KONGOU);
    }

    /**
     * Lets subclasses such as Kirishima supply their own ship definition.
     */
    protected KongouEntity(final EntityType<? extends KongouEntity> type, final Level level,
                           final ShipDefinition definition) {
        super(type, level, definition);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (this.level().isClientSide()) {
            // Smoke is visual only, so it is spawned client side, and the return keeps the aura
            // logic off the client.
            if (this.tickCount % 4 == 0 && this.isRiggingVisible() && !this.isOrderedToWait()) {
                this.spawnFunnelSmoke();
            }
            return;
        }
        // Ring effect: maximum-health aura for friendly ships.
        if (this.tickCount % 128 == 0 && this.ringEffectsActive() && this.getGrudge() > 0) {
            this.applyHealthAura();
        }
    }

    protected void spawnFunnelSmoke() {
        final double yaw = Math.toRadians(this.getYRot());
        this.spawnSmoke(-0.70, 1.17, yaw);
        this.spawnSmoke(-0.45, 1.32, yaw);
    }

    protected void spawnSmoke(final double rear, final double height, final double yaw) {
        // A negative rear places the puff behind: with rear -0.7 it sits at X plus 0.7 sin(yaw), Z
        // minus 0.7 cos(yaw). The last three values are the particle's velocity.
        this.level().addParticle(ParticleTypes.SMOKE,
                this.getX() - Math.sin(yaw) * rear,
                this.getY() + height,
                this.getZ() + Math.cos(yaw) * rear,
                0.02D, 0.04D, 0.02D);
    }

    /** Grants Kongou's level-scaled maximum-health aura to her friendly ships. */
    public int applyHealthAura() {
        final UUID owner = this.getOwnerUUID();
        if (owner == null) {
            return 0;
        }
        int applied = 0;
        // Ships of the same owner within 16 blocks, Kongou included, get Health Boost for 140
        // ticks plus level at amplifier level / 120. Level 150 gives 290 ticks at amplifier 1. For
        // non-negative levels the duration is at least 140, so the 128-tick refresh renews it
        // before it lapses. Returns 0 when unowned.
        for (final PlayableShipEntity ship : this.level().getEntitiesOfClass(
                PlayableShipEntity.class,
                this.getBoundingBox().inflate(16.0),
                s -> owner.equals(s.getOwnerUUID())
        )) {
            ship.addEffect(new MobEffectInstance(
                    MobEffects.HEALTH_BOOST,
                    140 + this.getShipLevel(),
                    this.getShipLevel() / 120,
                    false,
                    false
            ));
            applied++;
        }
        return applied;
    }

    @Override
    public void onCombatImpact(final AttackType type, final Entity target) {
        if (target instanceof LivingEntity living) {
            this.applyWeakness(living);
        }
    }

    @Override
    public boolean doHurtTarget(final Entity target) {
        final boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) {
            this.applyWeakness(living);
        }
        return hit;
    }

    protected void applyWeakness(final LivingEntity target) {
        // Rolls 0 to 99 against weaknessChance; level 90 gives a 90 percent chance of Weakness for
        // 190 ticks at amplifier 1.
        if (this.getRandom().nextInt(100) < this.weaknessChance()) {
            target.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS,
                    this.weaknessDuration(),
                    this.weaknessAmplifier(),
                    false,
                    false
            ));
        }
    }

    protected int weaknessAmplifier() {
        return this.getShipLevel() / 60;
    }

    protected int weaknessDuration() {
        return 100 + this.getShipLevel();
    }

    protected int weaknessChance() {
        return Math.min(100, this.getShipLevel());
    }
}
