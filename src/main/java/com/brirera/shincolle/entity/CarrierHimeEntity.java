/*
 * Replaces this carrier's melee with a heavy shell that ignores gravity and is aimed at the
 * target, and adds a jump aura for the owner's ships. supportsAttack limits the carrier to melee,
 * anti-air and aircraft. doHurtTarget turns the melee path into a projectile but still grants
 * melee experience and the attack pose.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;

import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class CarrierHimeEntity extends CarrierShipEntity {
    public CarrierHimeEntity(EntityType<? extends CarrierHimeEntity> type, Level level) { super(type, level, ShipDefinitions.CARRIER_HIME); }
    /**
     * Every other attack type returns false.
     */
    @Override public boolean supportsAttack(AttackType type) { return type == AttackType.MELEE || type == AttackType.ANTI_AIR || type == AttackType.AIRCRAFT; }
    @Override public boolean doHurtTarget(Entity target) {
        // On the client, or with a missing, dead or friendly target, the method returns false and
        // fires no shell.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)) {
            return false;
        }
        // melee is replaced by a gravity-free shell fired at the target
        HeavyShellEntity missile = new HeavyShellEntity(level(), this);
        // Shell damage is twice the melee damage, and accuracy comes from the combat stats.
        missile.configure(effectiveAttackDamage(AttackType.MELEE) * 2.0, combatStats().accuracy(), 16.0);
        missile.setNoGravity(true);
        missile.setPos(getX(), getEyeY(), getZ());
        // Aims from this ship's eye height to the target's eye height at speed 1.5 with no spread.
        missile.shoot(target.getX() - getX(), target.getEyeY() - getEyeY(), target.getZ() - getZ(), 1.5F, 0.0F);
        level().addFreshEntity(missile);
        ShipEmoteReactions.attack(this);
        startMeleeAttackPose();
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MELEE));
        return true;
    }
    /**
     * Every 128 ticks, with ring effects active and grudge above zero, this grants jump to the
     * owner's ships within 16 blocks, including this one. Level 140 gives 190 ticks at amplifier
     * 2.
     */
    @Override public void aiStep() { super.aiStep(); if (!level().isClientSide() && tickCount % 128 == 0 && ringEffectsActive() && getGrudge() > 0) { UUID owner = getOwnerUUID(); if (owner == null) return; int duration = 50 + getShipLevel(); int amp = getShipLevel()/70; for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class, getBoundingBox().inflate(16.0), s -> owner.equals(s.getOwnerUUID()))) ship.addEffect(new MobEffectInstance(MobEffects.JUMP, duration, amp, false, false)); } }
    @Override public HimeRigging himeRigging() { return RIGGING; }
    /**
     * This is static, so it is set up when the class loads, before any instance uses it.
     */
    private static final HimeRigging RIGGING = new HimeRigging(1.9F, 2.1F, 0.0F, 1.12F, 0.14F, -0.39F, 0.0F);
}
