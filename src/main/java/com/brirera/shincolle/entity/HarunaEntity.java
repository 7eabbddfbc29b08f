/*
 * A Kongou-derived battleship on the Haruna definition with its own funnel smoke position. Its
 * aura gives the owner's ships luck, and its combat impacts may inflict unluck. Chance, duration
 * and amplifier are separate hooks so the scaled mob variant can replace them.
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

public class HarunaEntity extends KongouEntity {
    public HarunaEntity(EntityType<? extends HarunaEntity> type, Level level) { super(type, level, ShipDefinitions.HARUNA); }

    @Override
    protected void spawnFunnelSmoke() { spawnSmoke(-0.6D, 1.17D, Math.toRadians(getYRot())); }

    @Override
    public int applyHealthAura() {
        UUID owner = getOwnerUUID();
        if (owner == null) return 0;
        int healed = 0;

        for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class, getBoundingBox().inflate(16.0D),
                s -> owner.equals(s.getOwnerUUID()))) {
            ship.addEffect(new MobEffectInstance(MobEffects.LUCK, 100+getShipLevel(), getShipLevel() / 120, false, false));
            healed++;
        }

        return healed;
    }

    @Override
    public void onCombatImpact(AttackType type, Entity target) {
        if (target instanceof LivingEntity living) applyWeakness(living);
    }

    @Override
    protected void applyWeakness(LivingEntity target) {
        // The roll succeeds when a 0-99 draw is below weaknessChance, so a chance of 30 hits 30%
        // of the time. The effect applied is unluck with hidden particles.
        if (getRandom().nextInt(100) < weaknessChance()) target.addEffect(new MobEffectInstance(MobEffects.UNLUCK, weaknessDuration(), weaknessAmplifier(), false, false));
    }

    @Override
    protected int weaknessAmplifier() { return getShipLevel() / 95; }

    @Override
    protected int weaknessDuration() { return 100 + getShipLevel(); }
}
