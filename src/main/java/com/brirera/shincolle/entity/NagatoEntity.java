/*
 * Playable Nagato with a four-shot heavy shell cycle, periodic support effects and a tripled melee
 * hit. A synced phase counter from 0 to 3 counts heavy shells; each valid shot pays costs, and
 * every fourth one deals quadruple damage, moves Nagato next to the target and splashes enemies
 * nearby. Every 128 server ticks the non-hostile variant raises morale for nearby destroyers and,
 * with ring effects and Grudge, grants Strength to its owner's ships. The phase is saved to NBT
 * and clamped when loaded.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackSpec;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipClass;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.supply.ShipSupply;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Nagato: every fourth heavy shell deals quadruple damage, moves Nagato to
 * two blocks from the target and hits nearby enemies for half that damage.
 */
public class NagatoEntity extends PlayableShipEntity {
    /**
     * Counts heavy shells since the last empowered shot; it stays between 0 and 3.
     */
    private static final EntityDataAccessor<Integer> AP_PHASE = SynchedEntityData.defineId(
            NagatoEntity.class, EntityDataSerializers.INT);
    /**
     * Set only through the protected constructor; when true, aiStep skips the morale and aura
     * work.
     */
    private final boolean hostileVariant;

    public NagatoEntity(EntityType<? extends NagatoEntity> type, Level level) {
        this(type, level, false);
    }

    protected NagatoEntity(EntityType<? extends NagatoEntity> type, Level level, boolean hostileVariant) {
        super(type, level, ShipDefinitions.NAGATO);
        this.hostileVariant = hostileVariant;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(AP_PHASE, 0); }

    @Override public void aiStep() {
        super.aiStep();
        // Stops for the hostile variant, on the client, and on any tick that is not a multiple of
        // 128.
        if (hostileVariant || level().isClientSide() || tickCount % 128 != 0) return;
        applyDestroyerMorale();
        if (ringEffectsActive() && getGrudge() > 0) applyStrengthAura();
    }

    /**
     * Adds 150 morale per destroyer (or legacy class 31) ship inside a
     * 16x12x16 inflation of Nagato's bounding box, while morale is below 7650.
     * @return number of eligible ships nearby
     */
    public int applyDestroyerMorale() {
        // Any destroyer counts, whoever owns it; only Nagato itself is left out. The box grows 16
        // blocks horizontally and 12 vertically.
        int restored = level().getEntitiesOfClass(
                PlayableShipEntity.class,
                getBoundingBox().inflate(16.0D, 12.0D, 16.0D),
                ship -> ship != this
                        && (ship.definition().shipClass() == ShipClass.DESTROYER
                        || ship.definition().legacyClassId() == 31)).size();
        // Three destroyers add 450 morale. The limit is checked only before adding, so 7600 can
        // rise to 8050.
        if (restored > 0 && getMorale() < 7650) addMorale(150 * restored);
        return restored;
    }


    /**
     * Grants Strength to the owner's ships within 16 blocks. Duration is 50
     * ticks plus the ship level; the amplifier is ship level / 70.
     * @return number of ships refreshed
     */
    public int applyStrengthAura() {
        UUID ownerId = getOwnerUUID();
        if (ownerId == null) return 0;
        int duration = 50 + getShipLevel();
        // Integer division: level 150 gives amplifier 2 and a 200-tick duration, while level 69
        // gives amplifier 0.
        int amplifier = getShipLevel() / 70;
        int refreshed = 0;
        // Nagato's own owner UUID passes the filter, so Nagato buffs itself and counts itself; the
        // owner player is not included.
        for (PlayableShipEntity ship : level().getEntitiesOfClass(
                PlayableShipEntity.class,
                getBoundingBox().inflate(16.0D),
                candidate -> ownerId.equals(candidate.getOwnerUUID()))) {
            ship.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST,
                    duration, amplifier, false, false));
            refreshed++;
        }
        return refreshed;
    }

    @Override public boolean fireSpecialAttack(AttackType type, Entity target) {
        // Only heavy shells use the phase cycle; other attack types go to the parent.
        if (type != AttackType.HEAVY_SHELL) return super.fireSpecialAttack(type, target);
        AttackSpec spec = LegacyAttackSpecs.get(type);
        // If any check fails, nothing is spent and the phase does not advance.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)
                || distanceTo(target) < spec.minimumRange() || distanceTo(target) > effectiveAttackRange(type)
                || getGrudge() < attackGrudgeCost(type)
                || !canSupplyAmmo(ShipSupply.Kind.HEAVY, attackAmmoCost(type))) return false;
        // Costs and experience apply to every valid shot, including the three charging ones that
        // deal no damage and return false.
        consumeGrudge(attackGrudgeCost(type));
        consumeHeavyAmmo(attackAmmoCost(type));
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.HEAVY_ATTACK));
        ShipEmoteReactions.attack(this);

        // Starting from 0, calls one to three store phases 1, 2 and 3; the fourth call computes 4,
        // resets to 0 and fires the empowered shot.
        int phase = apPhase() + 1;
        if (phase <= 3) { entityData.set(AP_PHASE, phase); return false; }
        entityData.set(AP_PHASE, 0);
        // Points from the target toward Nagato; if the two positions coincide, +x is used so
        // normalize never sees a zero vector.
        Vec3 away = position().subtract(target.position());
        if (away.lengthSqr() < 1.0E-6D) away = new Vec3(1.0D, 0.0D, 0.0D);
        // An effective damage of 10 gives 40 to the target and 20 to each splashed entity.
        float central = (float) (effectiveAttackDamage(type) * 4.0D);
        boolean hit = target.hurt(damageSources().mobAttack(this), central);
        // Nagato is placed 2 blocks from the target, on the side it came from.
        Vec3 destination = target.position().add(away.normalize().scale(2.0D));
        setPos(destination.x, destination.y, destination.z);
        // The splash box is built after setPos, so it is centred on Nagato's new position and
        // excludes the main target and friendly entities.
        for (LivingEntity other : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(3.5D),
                entity -> entity != this && entity != target && entity.isAlive() && !isFriendlyTarget(entity))) {
            other.hurt(damageSources().mobAttack(this), central * 0.5F);
        }
        // Only the main target's hit result is returned; splash hits do not affect it.
        return hit;
    }

    /**
     * Melee deals three times the melee damage, and the impact effects, pose and experience apply
     * only when hurt reports a hit.
     */
    @Override public boolean doHurtTarget(Entity target) {
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)) return false;
        boolean hit = target.hurt(damageSources().mobAttack(this),
                (float) (effectiveAttackDamage(AttackType.MELEE) * 3.0D));
        if (hit) {
            ShipAttackEffects.meleeImpact(target);
            startMeleeAttackPose();
            addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MELEE));
        }
        return hit;
    }

    public int apPhase() { return entityData.get(AP_PHASE); }
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("NagatoAPPhase", apPhase()); }
    /**
     * A saved 9 is loaded as 3, so the next valid heavy shell is the empowered one.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); entityData.set(AP_PHASE, Math.max(0, Math.min(3, tag.getInt("NagatoAPPhase")))); }
}
