/*
 * Owned Battleship Hime with tripled melee damage, chance-based mining fatigue on combat impacts
 * and a periodic area buff. Melee hits go through doHurtTarget, which applies impact effects, pose
 * and experience and then calls onCombatImpact directly. On the server, every 128 ticks while ring
 * effects are active, aiStep grants Resistance and Fire Resistance to nearby ships with the same
 * owner.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.projectile.CombatImpactListener;

import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Owned Battleship Hime. */
public final class BattleshipHimeEntity extends PlayableShipEntity implements CombatImpactListener {
    public BattleshipHimeEntity(EntityType<? extends BattleshipHimeEntity> type, Level level) {
        super(type, level, ShipDefinitions.BATTLESHIP_HIME);
    }

    /** Melee damage is triple light-cannon damage. */
    @Override public double effectiveAttackDamage(AttackType type) {
        return switch (type) {
            case MELEE -> this.attributesSnapshot().lightAttack() * 3.0D;
            // Heavy shells take the raw heavy attack stat rather than the inherited computation.
            case HEAVY_SHELL -> this.attributesSnapshot().heavyAttack();
            default -> super.effectiveAttackDamage(type);
        };
    }

    @Override public boolean doHurtTarget(Entity target) {
        if (this.level().isClientSide() || target == null || !target.isAlive()
                || this.isFriendlyTarget(target)) return false;
        boolean hit = target.hurt(this.damageSources().mobAttack(this),
                (float) this.effectiveAttackDamage(AttackType.MELEE));
        if (hit) {
            ShipAttackEffects.meleeImpact(target);
            this.startMeleeAttackPose();
            this.addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MELEE));
            this.onCombatImpact(AttackType.MELEE, target);
        }
        return hit;
    }

    @Override public void onCombatImpact(AttackType type, Entity target) {
        // The chance is the ship level as a percentage, capped at 100. At level 150 it always
        // applies, lasting 250 ticks at amplifier 2.
        if (target instanceof LivingEntity living
                && this.getRandom().nextInt(100) < Math.min(100, this.getShipLevel()))
            living.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN,
                    100 + this.getShipLevel(), this.getShipLevel() / 70, false, false));
    }

    @Override public void aiStep() {
        super.aiStep();
        if (this.level().isClientSide() || this.tickCount % 128 != 0 || !this.ringEffectsActive()
                || this.getGrudge() <= 0) return;
        UUID owner = this.getOwnerUUID();
        if (owner == null) return;
        // Below level 78 the duration is shorter than the 128-tick period: at level 50 the buff
        // lasts 100 ticks and lapses for 28 before the next pulse.
        int duration = 50 + this.getShipLevel();
        int amp = this.getShipLevel() / 70;
        // The 16-block search also matches this ship itself, since it shares its own owner.
        for (PlayableShipEntity ship : this.level().getEntitiesOfClass(PlayableShipEntity.class,
                this.getBoundingBox().inflate(16.0D), s -> owner.equals(s.getOwnerUUID()))) {
            ship.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, amp, false, false));
            ship.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, duration, amp, false, false));
        }
    }

    @Override public HimeRigging himeRigging() { return RIGGING; }

    private static final HimeRigging RIGGING = new HimeRigging(1.9F, 3.1F, 1.05F, 2.6F, 1.2F, 0.7F, -1.3F);
}
