/*
 * A carrier ship entity with its own melee strike, a floating-fort heavy attack, and periodic
 * support and riding behaviour. On the server, aiStep runs several actions every 64 ticks: a
 * morale bonus while riding, passive regeneration, and ally healing when ring effects are active
 * and grudge is above 25. Every 256 ticks it has a one-in-three chance to start or end a ride. A
 * ride search keeps a target UUID and a tick counter that tickRideSearch advances each tick,
 * pathing toward the target and mounting it once close. Both fields are saved to and read from
 * NBT, so a pending search survives a reload.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.FloatingFortEntity;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.sound.ShipVoices;
import com.brirera.shincolle.team.TeamRelations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class NorthernHimeEntity extends CarrierShipEntity {
    /**
     * NBT keys for the pending ride target and for the ticks spent searching for it.
     */
    private static final String RIDE_TARGET = "NorthernRideTarget";
    private static final String RIDE_TICKS = "NorthernRideTicks";
    /**
     * UUID of the entity being approached to mount; null means no search is running, which is what
     * isSeekingRide reports.
     */
    private UUID rideTargetId;
    /**
     * Ticks spent on the current search; tickRideSearch gives up once this passes 200.
     */
    private int rideSearchTicks;
    public NorthernHimeEntity(EntityType<? extends NorthernHimeEntity> type, Level level) {
        super(type, level, ShipDefinitions.NORTHERN_HIME);
    }

    @Override protected void playLightAttackSound() {
        // Pitch is 0.4 divided by a random value in [0.8, 1.2), so it lands between about 0.33 and
        // 0.5.
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ARROW_SHOOT, getSoundSource(),
                ShipPresentationConfig.attackVolume() * 1.3F,
                0.4F / (random.nextFloat() * 0.4F + 0.8F));
        // nextInt(10) > 7 holds only for 8 and 9, so a voice line plays on roughly one shot in
        // five.
        if (random.nextInt(10) > 7) ShipVoices.play(this, 1);
    }

    /**
     * Melee uses the full light attack stat, while heavy shells (the floating fort) deal three
     * quarters of the heavy stat. For example, a heavy stat of 40 gives 30. All other types use
     * the parent's value.
     */
    @Override public double effectiveAttackDamage(AttackType type) { return switch (type) {
        case MELEE -> attributesSnapshot().lightAttack();
        case HEAVY_SHELL -> attributesSnapshot().heavyAttack() * 0.75D;
        default -> super.effectiveAttackDamage(type);
    }; }

    @Override public boolean doHurtTarget(net.minecraft.world.entity.Entity target) {
        // Returns false on the client and against a missing, dead or friendly target, before any
        // damage is attempted.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)) return false;
        boolean hit = target.hurt(damageSources().mobAttack(this),
                (float) effectiveAttackDamage(AttackType.MELEE));
        // The impact effect, attack pose and experience are applied only when hurt reports that
        // the damage landed.
        if (hit) { ShipAttackEffects.meleeImpact(target); startMeleeAttackPose(); addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MELEE)); }
        return hit;
    }

    @Override public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) return;
        if (tickCount % 64 == 0) {
            if (isPassenger())
                addMorale(150);
            applyPassiveRegeneration();
            if (ringEffectsActive() && getGrudge() > 25) healNearbyAllies();
            // 256 is a multiple of 64, so this roll sits inside the 64-tick block and comes up on
            // every fourth pass.
            if (tickCount % 256 == 0 && getRandom().nextInt(3) == 0) beginRideSearch();
        }
        tickRideSearch();
        // If whatever she rides is sneaking, she is thrown off on every tick that it holds.
        if (getVehicle() != null && getVehicle().isShiftKeyDown()) stopRiding();
    }

    public boolean applyPassiveRegeneration() {
        // Needs some grudge but does not spend any. It heals 3% of max health plus 1, so a maximum
        // of 100 heals 4.
        if (getGrudge() <= 0 || getHealth() >= getMaxHealth()) return false;
        heal(getMaxHealth() * 0.03F + 1f); return true;
    }

    /**
     * Returns how many allies were healed this pass; without an owner it heals nobody.
     */
    public int healNearbyAllies() {
        UUID owner = getOwnerUUID();
        if (owner == null) return 0;
        // The quota grows with level: levels 0 to 24 heal one ally per pass, and level 50 heals
        // three.
        int remaining = getShipLevel() / 25 + 1, healed = 0;
        List<LivingEntity> allies = new ArrayList<>();
        allies.addAll(level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(8.0),
                entity -> entity != this && TeamRelations.isAlly(this, entity)));
        for (LivingEntity target : allies) {
            // Each heal spends 25 grudge, so the loop stops once grudge is 25 or less, or once the
            // quota is used up.
            if (remaining == 0 || getGrudge() <= 25) break;
            // Allies at 98% health or more are skipped without using up the quota.
            if (target.getHealth() / target.getMaxHealth() >= 0.98F) continue;
            // Players get a smaller level bonus. At level 50 with 20 max health, a player gains 1
            // + 0.4 + 1 = 2.4, and any other ally gains 1 + 0.4 + 5 = 6.4.
            float amount = target instanceof Player
                    ? 1f + target.getMaxHealth() * 0.02F + getShipLevel() * 0.02F
                    : 1f + target.getMaxHealth() * 0.02F + getShipLevel() * 0.1F;
            target.heal(amount); consumeGrudge(25); remaining--; healed++;
        }
        return healed;
    }

    /**
     * Returns true when it picks a target or dismounts. A wait order blocks both. While already
     * riding, a coin flip decides whether to dismount, and no new search starts.
     */
    public boolean beginRideSearch() {
        if (isOrderedToWait()) return false;
        if (isPassenger()) { if (getRandom().nextBoolean()) { stopRiding(); return true; } return false; }
        UUID owner = getOwnerUUID(); if (owner == null) return false;
        List<LivingEntity> candidates = new ArrayList<>();
        Player player = getOwnerPlayer();
        // The owner is added first, then qualifying nearby ships; one candidate is picked
        // uniformly at random.
        if (player != null && validRideTarget(player, owner)) candidates.add(player);
        candidates.addAll(level().getEntitiesOfClass(PlayableShipEntity.class, getBoundingBox().inflate(6.0, 4.0, 6.0),
                ship -> validRideTarget(ship, owner)));
        if (candidates.isEmpty()) return false;
        LivingEntity target = candidates.get(getRandom().nextInt(candidates.size()));
        rideTargetId = target.getUUID(); rideSearchTicks = 0; return true;
    }

    /**
     * A valid target is not this entity, is not riding and carries no passengers, and overlaps her
     * box grown by 6 horizontally and 4 vertically. It must also be the owner player or a ship
     * with the same owner.
     */
    private boolean validRideTarget(LivingEntity target, UUID owner) {
        return target != this && !target.isPassenger() && target.getPassengers().isEmpty()
                && getBoundingBox().inflate(6.0, 4.0, 6.0).intersects(target.getBoundingBox())
                && (target instanceof Player player ? owner.equals(player.getUUID())
                : target instanceof PlayableShipEntity ship && owner.equals(ship.getOwnerUUID()));
    }
    private void tickRideSearch() {
        if (rideTargetId == null) return;
        // The counter is incremented before the check, so the search runs for 200 ticks and is
        // cancelled on the 201st.
        if (++rideSearchTicks > 200) { cancelRideSearch(); return; }
        // The target is looked up by UUID on the server level each tick. A missing, dead, riding
        // or occupied target ends the search.
        Entity target = level() instanceof ServerLevel server ? server.getEntity(rideTargetId) : null;
        if (!(target instanceof LivingEntity living) || !living.isAlive()
                || living.isPassenger() || !living.getPassengers().isEmpty()) { cancelRideSearch(); return; }
        // A squared distance of 4 means within 2 blocks: she force-mounts, stops pathing and
        // clears the search. Otherwise she re-paths only every 32 ticks instead of every tick.
        if (distanceToSqr(living) <= 4.0D) { startRiding(living, true); getNavigation().stop(); cancelRideSearch(); }
        else if (tickCount % 32 == 0) getNavigation().moveTo(living, 1.0D);
    }
    private void cancelRideSearch() { rideTargetId = null; rideSearchTicks = 0; }
    public boolean isSeekingRide() { return rideTargetId != null; }

    public boolean launchFloatingFort(Entity target) {
        // Every condition is checked before grudge or ammo is spent, so a refused launch costs
        // nothing.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)
                || getGrudge() < attackGrudgeCost(AttackType.HEAVY_SHELL)
                || !canSupplyAmmo(ShipSupply.Kind.HEAVY, attackAmmoCost(AttackType.HEAVY_SHELL))) return false;
        consumeGrudge(attackGrudgeCost(AttackType.HEAVY_SHELL));
        consumeHeavyAmmo(attackAmmoCost(AttackType.HEAVY_SHELL));
        FloatingFortEntity fort = new FloatingFortEntity(level(), this);
        fort.configureFort(target, effectiveAttackDamage(AttackType.HEAVY_SHELL),
                combatStats().accuracy(), effectiveAttackRange(AttackType.HEAVY_SHELL));
        // The fort spawns at the top of her bounding box.
        fort.setPos(getX(), getY() + getBbHeight(), getZ()); level().addFreshEntity(fort);
        ShipEmoteReactions.attack(this);
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.HEAVY_ATTACK));
        return true;
    }

    @Override public boolean fireSpecialAttack(AttackType type, Entity target) {
        // Heavy shells are replaced by the floating fort; every other type goes to the parent.
        return type == AttackType.HEAVY_SHELL ? launchFloatingFort(target) : super.fireSpecialAttack(type, target);
    }

    @Override public boolean hurt(DamageSource source, float amount) {
        // She dismounts before taking damage only when riding a ship or a player; other vehicles
        // keep her.
        if (isPassenger() && (getVehicle() instanceof PlayableShipEntity
                || getVehicle() instanceof Player)) stopRiding();
        return super.hurt(source, amount);
    }

    /**
     * Riders sit at 48% of her height.
     */
    @Override public double getPassengersRidingOffset() { return 0.48D * getBbHeight(); }
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The UUID is written only while a search is pending; on load, an absent key means no
        // search.
        if (rideTargetId != null) tag.putUUID(RIDE_TARGET, rideTargetId);
        tag.putInt(RIDE_TICKS, rideSearchTicks);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        rideTargetId = tag.hasUUID(RIDE_TARGET) ? tag.getUUID(RIDE_TARGET) : null;
        // A negative stored count is clamped to 0.
        rideSearchTicks = Math.max(0, tag.getInt(RIDE_TICKS));
    }
}
