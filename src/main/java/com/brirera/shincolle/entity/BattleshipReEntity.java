package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.projectile.LightAttackImpactListener;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.sound.ShipVoices;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Battleship Re Class: carrier with laser light attacks that chain to nearby enemies,
 *  an occasional push on a nearby entity, and owner resistance while ring effects are active. */
public final class BattleshipReEntity extends CarrierShipEntity implements LightAttackImpactListener {
    /**
     * Push state is held only in memory and is not saved.
     */
    private LivingEntity pushTarget;
    private int pushTicks;

    public BattleshipReEntity(EntityType<? extends BattleshipReEntity> type, Level level) {
        super(type, level, ShipDefinitions.BATTLESHIP_RE);
    }

    @Override protected void playLightAttackSound() {
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.SHIP_LASER.get(),
                this.getSoundSource(), ShipPresentationConfig.attackVolume() * 0.25F, this.getVoicePitch() * 0.85F);
        // Values 8 and 9 pass, giving a 20% voice chance.
        if (this.random.nextInt(10) > 7) ShipVoices.play(this, 1);
    }

    @Override public CombatRates combatRates() {
        return super.combatRates().plus(new CombatRates(0.0D, 0.10D, 0.10D));
    }

    // Aircraft capacity grows with ship level.
    @Override protected int aircraftCapacityForLevel() { return super.aircraftCapacityForLevel() + (int) (this.getShipLevel() * 0.1F); }

    /**
     * Level 150 adds 15 normal aircraft (150 × 0.1) and 7 heavy (7.5 rounded down).
     */
    @Override protected int heavyAircraftCapacityForLevel() { return super.heavyAircraftCapacityForLevel() + (int) (this.getShipLevel() * 0.05F); }

    @Override public void aiStep() {
        super.aiStep();
        if (this.level().isClientSide()) return;

        // Ring effect: periodic damage resistance for the owner.
        if (this.tickCount % 128 == 0 && this.ringEffectsActive()) {
            // Duration 50 + level ticks and amplifier level / 50, e.g. level 100 gives Resistance
            // III for 150 ticks. Nothing happens when getOwnerPlayer is null.
            if (this.getOwnerPlayer() != null)
                this.getOwnerPlayer().addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50
                        + this.getShipLevel(), this.getShipLevel() / 50, false, false));
        }

        // Push: now and then pick a nearby pushable entity, walk up to it and knock it back.
        if (this.pushTarget == null && this.tickCount % 256 == 0 && this.getRandom().nextInt(5) == 0) {
            // With no current target, a 1-in-5 roll every 256 ticks picks a random pushable living
            // entity within 12 blocks horizontally and 6 vertically.
            List<LivingEntity> found = this.level().getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(12.0D, 6.0D, 12.0D),
                    e -> e != this && e.isAlive() && e.isPushable());
            if (!found.isEmpty())
                this.pushTarget = found.get(this.getRandom().nextInt(found.size()));
        }
        if (this.pushTarget == null) return;
        // Gives up after 200 ticks or when the target dies. The counter resets so the next chase
        // starts fresh.
        if (!this.pushTarget.isAlive() || ++this.pushTicks > 200) {
            this.pushTarget = null;
            this.pushTicks = 0;
            return;
        }

        // Pushes along this ship's facing, 0.5 sideways and 0.5 up, once per target.
        if (this.distanceTo(this.pushTarget) <= 2.5F) {
            double yaw = this.getYRot() * Math.PI / 180.0D;
            this.pushTarget.push(-Math.sin(yaw) * 0.5D, 0.5D, Math.cos(yaw) * 0.5D);
            this.pushTarget = null;
            this.pushTicks = 0;
        } else if (this.tickCount % 32 == 0) {
            // Re-paths only every 32 ticks rather than every tick.
            this.getNavigation().moveTo(this.pushTarget, 1.0D);
        }
    }

    /** Light-cannon hits chain to nearby non-friendly entities within 3.5 blocks of the target,
     *  each taking 0.2 * damage; up to floor(0.05 * level) of them, at most 7. */
    @Override public void onLightAttackImpact(Entity primaryTarget, float damage) {
        // Level 100 gives 5 chains, and level 140 or more gives the cap of 7. A 20-damage hit
        // deals 4 to each. Hits take the first entries in list order, not the nearest.
        final int chains = Math.min(7, (int) Math.floor(0.05D * this.getShipLevel()));
        final List<LivingEntity> nearby = this.level().getEntitiesOfClass(LivingEntity.class,
                primaryTarget.getBoundingBox().inflate(3.5D),
                e -> e != primaryTarget && e.isAlive() && !this.isFriendlyTarget(e));
        for (int i = 0; i < Math.min(chains, nearby.size()); i++)
            nearby.get(i).hurt(this.damageSources().mobAttack(this), damage * 0.2F);
    }
}
