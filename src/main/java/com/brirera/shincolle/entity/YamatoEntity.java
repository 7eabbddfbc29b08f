/*
 * Implements a ship whose heavy-shell attack takes two successful calls to fire. The first call
 * spends grudge, heavy ammo and experience, plays a ready sound and arms the cannon; the second
 * spends the same again and launches a beam. The arming state sits in a synced data slot, so
 * clients can read it through cannonPhase, and it is saved and reloaded with the entity.
 * Non-hostile instances also grant resistance and fire resistance to same-owner ships every 128
 * server ticks while ring effects are active and grudge remains. Other attack types go to the
 * parent class.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackSpec;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.YamatoBeamEntity;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.init.ModSounds;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 大和：兩段式主砲；僕方變體另提供防禦光環。 */
public class YamatoEntity extends PlayableShipEntity {

    /**
     * 0 means unarmed and 1 means armed; only these two values are ever written.
     */
    private static final EntityDataAccessor<Integer> CANNON_PHASE =
            SynchedEntityData.defineId(YamatoEntity.class, EntityDataSerializers.INT);
    /**
     * Set once by the constructor; when true, aiStep skips the aura.
     */
    private final boolean hostileVariant;

    public YamatoEntity(EntityType<? extends YamatoEntity> type, Level level) {
        this(type, level, false);
    }

    /**
     * Lets a subclass choose the hostile form, which the public constructor never does.
     */
    protected YamatoEntity(EntityType<? extends YamatoEntity> type, Level level, boolean hostile) {
        super(type, level, ShipDefinitions.YAMATO);
        this.hostileVariant = hostile;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CANNON_PHASE, 0);
    }

    public int cannonPhase() {
        return entityData.get(CANNON_PHASE);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!hostileVariant && !level().isClientSide() && tickCount % 128 == 0 && ringEffectsActive()
                && getGrudge() > 0) {
            applyDefensiveAura();
        }
    }

    /** 對 16 格內的同主艦船施加抗性與火焰抗性效果，回傳施加數量。 */
    public int applyDefensiveAura() {
        UUID owner = getOwnerUUID();
        if (owner == null) {
            return 0;
        }
        int applied = 0;
        // Duration grows with level, and the amplifier steps up every 70 levels: level 100 gives
        // 150 ticks at amplifier 1.
        int duration = 50 + getShipLevel();
        int amplifier = getShipLevel() / 70;
        // The filter does not exclude this ship, so it receives the effects itself and counts
        // toward the result.
        for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class,
                getBoundingBox().inflate(16.0), candidate -> owner.equals(candidate.getOwnerUUID()))) {
            // Both effects are non-ambient and show no particles.
            ship.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, amplifier, false, false));
            ship.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, duration, amplifier, false, false));
            applied++;
        }
        return applied;
    }

    /**
     * 兩段式重砲：phase 0 進入蓄力並回傳 false；
     * phase 1 發射光束後重設為 0。
     */
    @Override
    public boolean fireSpecialAttack(AttackType type, Entity target) {
        if (type != AttackType.HEAVY_SHELL) {
            return super.fireSpecialAttack(type, target);
        }
        AttackSpec spec = LegacyAttackSpecs.get(type);
        // All preconditions are checked before anything is spent, so a refused call leaves the
        // phase and stocks untouched.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)
                || distanceTo(target) < spec.minimumRange() || distanceTo(target) > effectiveAttackRange(type)
                || getGrudge() < attackGrudgeCost(type)
                || !canSupplyAmmo(ShipSupply.Kind.HEAVY, attackAmmoCost(type))) {
            return false;
        }
        // Costs are paid on both the arming call and the firing call, so one beam costs twice the
        // per-call grudge and ammo.
        consumeGrudge(attackGrudgeCost(type));
        consumeHeavyAmmo(attackAmmoCost(type));
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.HEAVY_ATTACK));
        ShipEmoteReactions.attack(this);
        if (cannonPhase() == 0) {
            entityData.set(CANNON_PHASE, 1);
            playSound(ModSounds.SHIP_YAMATO_READY.get(), ShipPresentationConfig.attackVolume(), 1.0F);
            // Reports no shot even though resources and experience were already applied.
            return false;
        }
        // The phase is reset before the beam spawns, so the next accepted call arms again.
        entityData.set(CANNON_PHASE, 0);
        YamatoBeamEntity beam = new YamatoBeamEntity(level(), this);
        beam.configure(effectiveAttackDamage(type), combatStats().accuracy(), effectiveAttackRange(type));
        // The beam starts just below eye height and aims at the target's eye height, at speed 3.0
        // with no inaccuracy.
        beam.setPos(getX(), getEyeY() - 0.1D, getZ());
        beam.shoot(target.getX() - beam.getX(), target.getEyeY() - beam.getY(),
                target.getZ() - beam.getZ(), 3.0F, 0.0F);
        level().addFreshEntity(beam);
        playSound(ModSounds.SHIP_YAMATO_SHOT.get(), ShipPresentationConfig.attackVolume(), 1.0F);
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("YamatoCannonPhase", cannonPhase());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Any positive saved value restores as armed, so stray values collapse to 0 or 1.
        entityData.set(CANNON_PHASE, tag.getInt("YamatoCannonPhase") > 0 ? 1 : 0);
    }
}
