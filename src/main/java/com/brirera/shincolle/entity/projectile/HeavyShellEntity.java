/*
 * A heavy shell that can also fly as a missile in two modes. With an impact point it is a manually
 * aimed missile that detonates when its path passes near that point. When an Atago that uses
 * black-hole missiles fires it, it detonates on any hit and spawns a black hole. Both modes go
 * through detonate, which applies area impact within 3.5 blocks, plays the missile effects and
 * removes the shell; plain shells keep the base hit handling. Manual mode, launch speed and
 * black-hole mode are synced so clients can draw the missile trail.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.client.particle.MissileTrailEffects;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.entity.AtagoEntity;
import com.brirera.shincolle.entity.BlackHoleEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class HeavyShellEntity extends TypedCombatProjectileEntity {
    /**
     * Synced entity data, so the client-side trail can tell manual missiles from plain shells.
     */
    private static final EntityDataAccessor<Boolean> MANUAL_MISSILE =
            SynchedEntityData.defineId(HeavyShellEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> LAUNCH_SPEED =
            SynchedEntityData.defineId(HeavyShellEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> BLACK_HOLE_MISSILE =
            SynchedEntityData.defineId(HeavyShellEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Server-side only and not synced; clients see just the MANUAL_MISSILE flag.
     */
    private Vec3 impactPoint;
    /**
     * Saved so a reloaded missile cannot spawn a second black hole.
     */
    private boolean blackHoleSpawned;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MANUAL_MISSILE, false);
        builder.define(LAUNCH_SPEED, 0F);
        builder.define(BLACK_HOLE_MISSILE, false);
    }

    public HeavyShellEntity(EntityType<? extends HeavyShellEntity> type, Level level) {
        super(type, level, AttackType.HEAVY_SHELL);
    }

    public HeavyShellEntity(Level level, LivingEntity owner) {
        this(ModEntities.HEAVY_SHELL.get(), level);
        setOwnerAndDefaults(owner);
        // Black-hole mode is fixed at creation from the owner at that moment.
        entityData.set(BLACK_HOLE_MISSILE,
                owner instanceof AtagoEntity atago && atago.usesBlackHoleMissiles());
    }

    public boolean isBlackHoleMissile() {
        return entityData.get(BLACK_HOLE_MISSILE);
    }

    /**
     * Passing null turns manual mode back off.
     */
    public void setImpactPoint(Vec3 impactPoint) {
        this.impactPoint = impactPoint;
        entityData.set(MANUAL_MISSILE, impactPoint != null);
    }

    public boolean isManualMissile() {
        return entityData.get(MANUAL_MISSILE);
    }

    /** Launch speed synced to clients. */
    public float launchSpeed() {
        return entityData.get(LAUNCH_SPEED);
    }

    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Rejects NaN or infinite speeds before they reach the motion or the synced launch speed.
        if (!Float.isFinite(velocity)) {
            throw new IllegalArgumentException("Non-finite missile launch speed");
        }
        super.shoot(x, y, z, velocity, inaccuracy);
        // Synced as an absolute value, so a negative velocity still shows as a positive speed.
        entityData.set(LAUNCH_SPEED, Math.abs(velocity));
    }

    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult hit) {
        // Without an impact point, black-hole missiles burst where they hit, and plain shells use
        // the base block handling.
        if (impactPoint == null) {
            if (isBlackHoleMissile()) {
                setPos(hit.getLocation());
                detonate();
            } else {
                super.onHitBlock(hit);
            }
            return;
        }
        // Manual missiles snap to the hit location before bursting.
        setPos(hit.getLocation());
        detonate();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Manual missiles burst at their current position, without snapping to the hit location.
        if (impactPoint != null) {
            detonate();
        } else if (isBlackHoleMissile()) {
            setPos(hit.getLocation());
            detonate();
        } else {
            super.onHitEntity(hit);
        }
    }

    @Override
    public void tick() {
        // Captured before movement so the whole segment flown this tick can be tested against the
        // impact point.
        Vec3 previous = position();
        super.tick();
        if (level().isClientSide()) {
            MissileTrailEffects.tick(this);
            return;
        }
        if (impactPoint == null || isRemoved()) return;
        Vec3 velocity = position().subtract(previous);
        double lengthSquared = velocity.lengthSqr();
        // Projects the impact point onto this tick's movement, clamped to 0..1; moving from
        // (0,0,0) by (2,0,0) with the point at (1,0.5,0) gives 2/4 = 0.5, so the closest point is
        // (1,0,0).
        double progress = lengthSquared == 0.0 ? 0.0 : Math.max(0.0, Math.min(
                1.0,
                impactPoint.subtract(previous).dot(velocity) / lengthSquared));
        // 0.64 is 0.8 blocks squared; in the example above the squared distance is 0.25, so the
        // missile bursts.
        if (previous.add(velocity.scale(progress)).distanceToSqr(impactPoint) < 0.64) {
            setPos(impactPoint);
            detonate();
        } else if (tickCount > 200) {
            discard();
        }
    }

    private void detonate() {
        // The isRemoved check stops a second detonation, because the shell is discarded at the
        // end.
        if (level().isClientSide() || isRemoved()) return;
        Entity owner = getOwner();
        // The black hole is spawned before the area damage is applied.
        spawnBlackHole();
        // Owner and multipart sub-entities are left out, so a large entity is not hit once per
        // part.
        for (Entity target : level().getEntities(this, getBoundingBox().inflate(3.5), entity ->
                entity.isAlive() && entity.isPickable()
                        && entity != owner && !(entity instanceof PartEntity<?>))) {
            if (owner instanceof PlayableShipEntity ship && ship.isFriendlyTarget(target)) continue;
            resolveCombatImpact(target, 1.0);
        }
        ShipAttackEffects.missileImpact(this);
        // The pitch is 0.7 divided by a random 0.8 to 1.2, so it falls between about 0.58 and
        // 0.875.
        playSound(ModSounds.SHIP_EXPLODE.get(), ShipPresentationConfig.attackVolume() * 1.5F,
                0.7F / (random.nextFloat() * 0.4F + 0.8F));
        discard();
    }

    private void spawnBlackHole() {
        // Needs an Atago owner, so a black-hole missile whose owner cannot be resolved spawns
        // nothing.
        if (level().isClientSide() || blackHoleSpawned || !isBlackHoleMissile()
                || !(getOwner() instanceof AtagoEntity atago)) return;
        blackHoleSpawned = true;
        BlackHoleEntity field = new BlackHoleEntity(ModEntities.BLACK_HOLE.get(), level());
        field.configure(atago, atago.missileBlackHoleLevel());
        field.setPos(position());
        level().addFreshEntity(field);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("MissileLaunchSpeed", launchSpeed());
        tag.putBoolean("BlackHoleMissile", isBlackHoleMissile());
        tag.putBoolean("BlackHoleSpawned", blackHoleSpawned);
        if (impactPoint != null) {
            tag.putDouble("ManualImpactX", impactPoint.x);
            tag.putDouble("ManualImpactY", impactPoint.y);
            tag.putDouble("ManualImpactZ", impactPoint.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // setImpactPoint also restores the manual flag, which the launch-speed default on the next
        // line reads.
        setImpactPoint(tag.contains("ManualImpactX")
                ? new Vec3(tag.getDouble("ManualImpactX"), tag.getDouble("ManualImpactY"),
                tag.getDouble("ManualImpactZ")) : null);
        float savedSpeed = tag.contains("MissileLaunchSpeed")
                ? tag.getFloat("MissileLaunchSpeed") : isManualMissile() ? 1.5F : 0F;
        // Non-finite or negative saved speeds are stored as 0.
        entityData.set(LAUNCH_SPEED, Float.isFinite(savedSpeed) && savedSpeed >= 0F ? savedSpeed : 0F);
        entityData.set(BLACK_HOLE_MISSILE, tag.getBoolean("BlackHoleMissile"));
        blackHoleSpawned = tag.getBoolean("BlackHoleSpawned");
    }
}
