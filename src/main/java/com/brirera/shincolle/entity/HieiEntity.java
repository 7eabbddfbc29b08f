/*
 * A Kongou-derived battleship on the Hiei definition. Its aura feeds the owner's ships saturation,
 * and its combat impacts may poison the target. Chance, duration and amplifier are separate hooks
 * so the scaled mob variant can replace them.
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

public class HieiEntity extends KongouEntity {
    public HieiEntity(EntityType<? extends HieiEntity> type, Level level) { super(type, level, ShipDefinitions.HIEI); }

    @Override
    protected void spawnFunnelSmoke() { spawnSmoke(-0.6D, 1.17D, Math.toRadians(getYRot())); }

    @Override
    public int applyHealthAura() {
        UUID owner = getOwnerUUID();
        if (owner == null) return 0;
        int healed = 0;
        int regen = getShipLevel() / 120;

        for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class, getBoundingBox().inflate(16.0D),
                s -> owner.equals(s.getOwnerUUID()))) {
            ship.addFoodSaturation(regen + 1);
            ship.addEffect(new MobEffectInstance(MobEffects.SATURATION, 100+getShipLevel()*2, regen, false, false));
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
        // The effect applied is poison with hidden particles. It lands when a 0-99 roll is below
        // weaknessChance.
        if (getRandom().nextInt(100) < weaknessChance()) target.addEffect(new MobEffectInstance(MobEffects.POISON, weaknessDuration(), weaknessAmplifier(), false, false));
    }

    /**
     * The amplifier rises by one every 85 levels. The duration is 80 ticks plus one per level.
     */
    @Override
    protected int weaknessAmplifier() { return getShipLevel() / 85; }

    @Override
    protected int weaknessDuration() { return 80 + getShipLevel(); }
}
