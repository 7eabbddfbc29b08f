/*
 * Defines a Kongou variant that keeps Kongou's tick schedule and chance rules but swaps the
 * effects: its aura grants night vision and its strikes blind instead of weakening. Landed melee
 * hits reach the overridden applyWeakness through Kongou's doHurtTarget. Impacts reported to
 * onCombatImpact reach it as well.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Player-side Kirishima, a variant of Kongou.
 */
public class KirishimaEntity extends KongouEntity {
    public KirishimaEntity(final EntityType<? extends KirishimaEntity> type, final Level level) {
        super(type, level, ShipDefinitions.KIRISHIMA);
    }

    @Override
    protected void spawnFunnelSmoke() {
        // Emits one puff 0.6 blocks behind and 1.17 blocks up, in place of Kongou's two.
        this.spawnSmoke(-0.6, 1.17, Math.toRadians(this.getYRot()));
    }

    @Override
    public int applyHealthAura() {
        final UUID owner = this.getOwnerUUID();
        if (owner == null) {
            return 0;
        }
        int applied = 0;
        // Every ship of the same owner within 16 blocks, Kirishima included, gets night vision for
        // 100 ticks plus level. The number of ships is returned.
        for (final PlayableShipEntity ship : this.level().getEntitiesOfClass(
                PlayableShipEntity.class,
                this.getBoundingBox().inflate(16.0),
                candidate -> owner.equals(candidate.getOwnerUUID())
        )) {
            ship.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 100 + this.getShipLevel(), 0, false, false));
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
    protected void applyWeakness(final LivingEntity target) {
        // The chance is inherited from Kongou as ship level capped at 100, so level 30 blinds 30
        // percent of the time for 80 ticks.
        if (this.getRandom().nextInt(100) < this.weaknessChance()) {
            target.addEffect(new MobEffectInstance(
                    MobEffects.BLINDNESS,
                    this.weaknessDuration(),
                    this.weaknessAmplifier(),
                    false,
                    false
            ));
        }
    }

    @Override
    protected int weaknessAmplifier() {
        return 0;
    }

    @Override
    protected int weaknessDuration() {
        return 50 + this.getShipLevel();
    }
}
