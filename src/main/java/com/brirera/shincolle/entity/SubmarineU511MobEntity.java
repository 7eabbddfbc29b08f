/*
 * A hostile U511 submarine with a synced size level from 0 to 3 that sets its hitbox, plus a brief
 * self-invisibility that fires now and then on the server. The level lives in synced entity data
 * so server and client agree on it. Both the server-side setter and the client-side sync callback
 * call refreshDimensions, which reads the size back from getDefaultDimensions. Saving writes the
 * level, and loading sends it back through the clamping setter.
 */
package com.brirera.shincolle.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public final class SubmarineU511MobEntity extends SubmarineU511Entity implements Enemy {
    /**
     * Synced integer that starts at 0. Apart from its default, it is only written through
     * setScaleLevel, so it stays within 0–3.
     */
    private static final EntityDataAccessor<Integer> SCALE_LEVEL =
            SynchedEntityData.defineId(SubmarineU511MobEntity.class, EntityDataSerializers.INT);

    public SubmarineU511MobEntity(EntityType<? extends SubmarineU511MobEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected boolean usesMarriageConcealment() {
        // Returns false, so the parent's marriage-concealment behaviour is turned off for this
        // variant.
        return false;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Runs on the server only, on every 128th tick, with a 50% chance, so it fires about once
        // every 256 ticks on average.
        if (!level().isClientSide()
                && tickCount % 128 == 0
                && getRandom().nextBoolean()) {
            // Adds 40 ticks of invisibility at amplifier 0, with the ambient and visible flags
            // both false so no effect particles show.
            addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false));
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A default of 0 means a new entity has the smallest hitbox until a level is set.
        builder.define(SCALE_LEVEL, 0);
    }

    @Override
    public int scaleLevel() {
        return entityData.get(SCALE_LEVEL);
    }

    @Override
    public void setScaleLevel(int level) {
        // Clamps the value first, so 5 becomes 3 and -2 becomes 0. refreshDimensions then resizes
        // the bounding box on this side right away.
        entityData.set(SCALE_LEVEL, Math.max(0, Math.min(3, level)));
        refreshDimensions();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients only learn of the new level through this sync callback, so they must refresh
        // their own hitbox here.
        if (SCALE_LEVEL.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Height is 1.4 × (level + 1), so 1.4, 2.8, 4.2 and 5.6, and width grows by 0.3 per level.
        // Level 0 falls to the default branch.
        return switch (scaleLevel()) {
            case 1 -> EntityDimensions.fixed(0.9F, 2.8F);
            case 2 -> EntityDimensions.fixed(1.2F, 4.2F);
            case 3 -> EntityDimensions.fixed(1.5F, 5.6F);
            default -> EntityDimensions.fixed(0.6F, 1.4F);
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Written under its own key so the parent's saved data is left alone.
        tag.putInt("U511ScaleLevel", scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // If the key is missing, getInt returns 0, which gives the base size. Out-of-range saved
        // values are clamped by the setter.
        setScaleLevel(tag.getInt("U511ScaleLevel"));
    }
}
