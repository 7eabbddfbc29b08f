/*
 * Owned Atago that slows living non-friendly attackers after any hit that lands on her, and slows
 * the targets of her combat impacts by chance. Amplifier, duration and chance come from ship level
 * through protected hooks that subclasses override. Black-hole use and level for missiles are read
 * through public accessors backed by the same kind of hooks, which default to ring effects and
 * ship level.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.projectile.CombatImpactListener;
import com.brirera.shincolle.entity.state.ShipSecondaryEmotion;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** Atago owned ship: slows attackers and hit targets, and ring-driven black-hole missiles. */
public class AtagoEntity extends PlayableShipEntity implements CombatImpactListener {
    public AtagoEntity(EntityType<? extends AtagoEntity> type, Level level) {
        this(type, level, ShipDefinitions.ATAGO);
    }

    /**
     * Lets a subclass supply a different ship definition.
     */
    protected AtagoEntity(EntityType<? extends AtagoEntity> type, Level level,
                       ShipDefinition definition) {
        super(type, level, definition);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        SoundEvent sound = super.getAmbientSound();
        // When ShipSecondaryEmotion.atagoAmbient matches the class id, enemy status and sound
        // location, the secondary emotion state is synced within a 48.0 radius; a null sound skips
        // the check.
        if (sound != null && ShipSecondaryEmotion.atagoAmbient(
                this.definition().legacyClassId(), this instanceof Enemy,
                sound.getLocation().toString())) {
            this.syncSecondaryEmotion(4, 48.0D);
        }
        return sound;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt && source.getEntity() instanceof LivingEntity attacker && !isFriendlyTarget(attacker))
            this.applySlowness(attacker);
        return hurt;
    }

    @Override public void onCombatImpact(AttackType type, Entity target) {
        if (!(target instanceof LivingEntity living)) return;
        // Rolls 0..99 against slowChance: at ship level 30 the chance is 30%, and from level 100
        // every impact slows.
        if (this.getRandom().nextInt(100) < this.slowChance()) this.applySlowness(living);
    }

    protected void applySlowness(LivingEntity target) {
        // The ambient and particle-visibility flags are both false; at level 250 this gives
        // amplifier 2 for 350 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                this.slowDuration(), this.slowAmplifier(), false, false));
    }

    protected int slowAmplifier() { return this.getShipLevel() / 100; }

    protected int slowDuration() { return 100 + this.getShipLevel(); }

    protected int slowChance() { return Math.min(100, this.getShipLevel()); }

    public boolean usesBlackHoleMissiles() { return this.createsBlackHole(); }

    public int missileBlackHoleLevel() { return this.blackHoleLevel(); }

    protected boolean createsBlackHole() { return this.ringEffectsActive(); }

    protected int blackHoleLevel() { return this.getShipLevel(); }
}
