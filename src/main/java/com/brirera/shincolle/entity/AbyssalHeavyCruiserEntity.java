/*
 * Abstract heavy cruiser base with two night-only abilities. Every 128 ticks, on the server and
 * with the ring effect enabled, it applies speed and jump effects scaled by ship level. At night
 * it also adds the subclass's nightCriticalChance to the base combat rates.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.definition.ShipDefinition;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 深海重巡共享夜间能力。 */
public abstract class AbyssalHeavyCruiserEntity extends PlayableShipEntity {
    protected AbyssalHeavyCruiserEntity(EntityType<? extends AbyssalHeavyCruiserEntity> type,
                                        Level level, ShipDefinition definition) {
        super(type, level, definition);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && !level().isDay() && tickCount % 128 == 0
                && isRingEffectEnabled()) {
            // The 150-tick duration outlasts the 128-tick interval, so the effects stay active.
            // Amplifiers grow with level: at level 140, speed gets 140/70 = 2 and jump gets 140/60
            // = 2.
            addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 150, getShipLevel() / 70, false, false));
            addEffect(new MobEffectInstance(MobEffects.JUMP, 150, getShipLevel() / 60, false, false));
        }
    }

    /**
     * Only the first field of the added CombatRates is set to this value; the other two are 0.
     */
    protected abstract double nightCriticalChance();

    @Override
    public CombatRates combatRates() {
        CombatRates base = super.combatRates();
        return level().isDay() ? base : base.plus(new CombatRates(nightCriticalChance(), 0.0, 0.0));
    }
}
