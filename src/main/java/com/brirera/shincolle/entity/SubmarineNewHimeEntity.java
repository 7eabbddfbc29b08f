/*
 * Defines a submarine ship that fires two torpedoes per light attack, one from each side, and from
 * time to time climbs onto its owner or onto a nearby ship with the same owner. On the server,
 * aiStep drives three timers: a morale gain every 64 ticks while riding, a one-in-three chance
 * every 256 ticks to begin a ride search, and a per-tick call to tickRideSearch. tickRideSearch
 * walks toward the chosen target and mounts it once within 2 blocks, or gives up after 200 ticks.
 * rideTargetId and rideSearchTicks hold the search state, are reset together by cancelRideSearch,
 * and are saved with the entity. Taking damage, or the vehicle sneaking, forces a dismount.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.supply.ShipSupply;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** New Hime fires twin torpedo salvos and rides on its owner or the owner's ships. */
public final class SubmarineNewHimeEntity extends LegacySubmarineEntity {

    /**
     * NBT keys under which the ride-search state is saved and restored.
     */
    private static final String RIDE_TARGET = "SubmarineNewHimeRideTarget";
    private static final String RIDE_TICKS = "SubmarineNewHimeRideTicks";

    /**
     * Non-null exactly while a ride search is under way; isSeekingRide reports this.
     */
    private UUID rideTargetId;
    /**
     * Ticks spent on the current search; the search is abandoned once this passes 200.
     */
    private int rideSearchTicks;

    public SubmarineNewHimeEntity(EntityType<? extends SubmarineNewHimeEntity> type, Level level) {
        super(type, level, ShipDefinitions.SUBMARINE_NEW_HIME);
    }

    @Override
    protected int concealmentBaseDuration() {
        return 80;
    }

    @Override
    public boolean supportsAttack(AttackType type) {
        return type == AttackType.LIGHT_SHELL || super.supportsAttack(type);
    }

    @Override
    public boolean fireLightAttack(Entity target) {
        // Returns false and spends nothing on the client, for a null, dead or friendly target, or
        // when grudge or light ammo cannot cover the costs.
        if (level().isClientSide() || target == null || !target.isAlive()
                || isFriendlyTarget(target) || getGrudge() < lightAttackGrudgeCost()
                || !canSupplyAmmo(ShipSupply.Kind.LIGHT, lightAttackAmmoCost())) {
            return false;
        }
        consumeGrudge(lightAttackGrudgeCost());
        consumeLightAmmo(lightAttackAmmoCost());
        // A quarter turn of the look vector in the horizontal plane; looking along +X gives (0, 0,
        // 1), so the two torpedoes start one block apart on either side along Z.
        Vec3 side = new Vec3(-getLookAngle().z, 0.0D, getLookAngle().x).normalize();
        spawnTorpedo(target, side);
        spawnTorpedo(target, side.scale(-1.0D));
        ShipEmoteReactions.attack(this);
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.LIGHT_ATTACK));
        return true;
    }

    private void spawnTorpedo(Entity target, Vec3 side) {
        TorpedoEntity torpedo = new TorpedoEntity(level(), this);
        torpedo.configure(effectiveLightAttackDamage(), combatStats().accuracy(),
                maximumLightAttackRange());
        torpedo.setNoGravity(true);
        // Offset one block sideways along the unit side vector and raised to 60% of the
        // bounding-box height.
        torpedo.setPos(getX() + side.x, getY() + getBbHeight() * 0.6D, getZ() + side.z);
        // Aims at the target's eye height with speed 1.30 and zero spread.
        torpedo.shoot(target.getX() - torpedo.getX(), target.getEyeY() - torpedo.getY(),
                target.getZ() - torpedo.getZ(), 1.30F, 0.0F);
        level().addFreshEntity(torpedo);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            return;
        }
        // The ride logic below runs only on the server, after the parent's AI step.
        if (tickCount % 64 == 0) {
            applyRidingMorale();
        }
        // With a one-in-three roll every 256 ticks, a search starts on average once every 768
        // ticks.
        if (tickCount % 256 == 0 && getRandom().nextInt(3) == 0) {
            beginRideSearch();
        }
        tickRideSearch();
        // A vehicle that is sneaking throws the rider off, which gives the owner a way to dismount
        // it.
        if (getVehicle() != null && getVehicle().isShiftKeyDown()) {
            stopRiding();
        }
    }

    /** Adds 150 morale while riding, as long as morale is below 7650. */
    public boolean applyRidingMorale() {
        // The cap is checked before adding, so morale can overshoot it: 7600 passes the check and
        // rises to 7750.
        if (!isPassenger() || getMorale() >= 7650) {
            return false;
        }
        addMorale(150);
        return true;
    }

    /**
     * Picks a random nearby owner or owner's ship to ride; if already riding,
     * may dismount instead.
     */
    public boolean beginRideSearch() {
        // Drops any search in progress first, so every call either restarts the 200-tick clock
        // with a fresh target or leaves no target at all.
        cancelRideSearch();
        if (isOrderedToWait()) {
            return false;
        }
        if (isPassenger()) {
            // When already riding, half the calls dismount and return true; neither branch picks a
            // target.
            if (getRandom().nextBoolean()) {
                stopRiding();
                return true;
            }
            return false;
        }
        UUID owner = getOwnerUUID();
        if (owner == null) {
            return false;
        }
        List<LivingEntity> candidates = new ArrayList<>();
        Player player = getOwnerPlayer();
        if (player != null && validRideTarget(player, owner)) {
            candidates.add(player);
        }
        // Ships are gathered from the box grown by 6 blocks horizontally and 4 vertically, the
        // same box validRideTarget checks against.
        candidates.addAll(level().getEntitiesOfClass(PlayableShipEntity.class,
                getBoundingBox().inflate(6.0D, 4.0D, 6.0D),
                ship -> validRideTarget(ship, owner)));
        if (candidates.isEmpty()) {
            return false;
        }
        // Picks uniformly among the candidates; the owner counts once, alongside each qualifying
        // ship.
        LivingEntity target = candidates.get(getRandom().nextInt(candidates.size()));
        rideTargetId = target.getUUID();
        return true;
    }

    private boolean validRideTarget(LivingEntity target, UUID owner) {
        // Rejects the entity itself, anything already riding or carrying a passenger, and anything
        // whose box does not touch the search box.
        if (target == this || target.isPassenger() || !target.getPassengers().isEmpty()
                || !getBoundingBox().inflate(6.0D, 4.0D, 6.0D).intersects(target.getBoundingBox())) {
            return false;
        }
        // A player qualifies only as the owner, and a ship only when its owner UUID matches; any
        // other entity type is rejected.
        return target instanceof Player player ? owner.equals(player.getUUID())
                : target instanceof PlayableShipEntity ship && owner.equals(ship.getOwnerUUID());
    }

    public void tickRideSearch() {
        if (rideTargetId == null) {
            return;
        }
        rideSearchTicks++;
        // The counter is raised before this check, so a search is dropped on its 201st tick.
        if (rideSearchTicks > 200) {
            cancelRideSearch();
            return;
        }
        Entity target = level() instanceof ServerLevel server
                ? server.getEntity(rideTargetId) : null;
        // A target that is gone, dead, riding or already carrying a passenger ends the search.
        if (!(target instanceof LivingEntity living) || !living.isAlive()
                || living.isPassenger() || !living.getPassengers().isEmpty()) {
            cancelRideSearch();
            return;
        }
        // A squared distance of 4.0 means within 2 blocks; startRiding is called with force set to
        // true, and navigation is stopped because the entity is now a passenger.
        if (distanceToSqr(living) <= 4.0D) {
            startRiding(living, true);
            getNavigation().stop();
            cancelRideSearch();
            return;
        }
        // Re-paths toward the target only every 32 ticks instead of every tick.
        if (tickCount % 32 == 0) {
            getNavigation().moveTo(living, 1.0D);
        }
    }

    private void cancelRideSearch() {
        rideTargetId = null;
        rideSearchTicks = 0;
    }

    public boolean isSeekingRide() {
        return rideTargetId != null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any damage while riding a player or a ship dismounts first, then applies normal damage
        // handling.
        if (isPassenger() && (getVehicle() instanceof PlayableShipEntity
                || getVehicle() instanceof Player)) {
            stopRiding();
        }
        return super.hurt(source, amount);
    }

    @Override
    public double getPassengersRidingOffset() {
        // Passengers sit at 48% of this entity's height.
        return 0.48D * getBbHeight();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (rideTargetId != null) {
            tag.putUUID(RIDE_TARGET, rideTargetId);
        }
        // The tick count is saved even when no target is stored.
        tag.putInt(RIDE_TICKS, rideSearchTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        rideTargetId = tag.hasUUID(RIDE_TARGET) ? tag.getUUID(RIDE_TARGET) : null;
        // A missing key reads as 0, and Math.max turns a negative stored value into 0.
        rideSearchTicks = Math.max(0, tag.getInt(RIDE_TICKS));
    }
}
