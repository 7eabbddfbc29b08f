/*
 * A hostile drone keeps a size level from 0 to 3 in synced entity data, so clients resize it when
 * the value changes, and saves that level under its own key. setScaleLevel clamps the level so it
 * is always a valid index into the width and height tables behind its dimensions. Because
 * isHostileVariant returns true, the parent gives it 15% of host health and +0.15 critical rate on
 * shots, and never refunds its host.
 */
package com.brirera.shincolle.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

/**
 * Hostile Rensouhou variant with a synced, saved scale level.
 */
public final class RensouhouMobEntity extends RensouhouEntity {

    /**
     * Synced scale level, which both server and client read for dimensions.
     */
    private static final EntityDataAccessor<Integer> SCALE =
            SynchedEntityData.defineId(
                    RensouhouMobEntity.class,
                    EntityDataSerializers.INT);

    @Override
    protected void defineSynchedData(
            SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // New drones start at the smallest size until a level is set.
        builder.define(SCALE, 0);
    }

    @Override
    public void onSyncedDataUpdated(
            EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (SCALE.equals(key)) {
            // Recomputes the bounding box whenever the scale changes, including on clients that
            // receive the update.
            refreshDimensions();
        }
    }

    public RensouhouMobEntity(
            EntityType<? extends RensouhouMobEntity> type,
            Level level) {
        super(type, level);
    }

    public RensouhouMobEntity(
            EntityType<? extends RensouhouMobEntity> type,
            Level level, LivingEntity owner, int scaleLevel) {
        super(type, level, owner);
        // Set after the parent constructor, whose health and speed do not depend on scale.
        setScaleLevel(scaleLevel);
    }

    @Override
    public void setScaleLevel(int value) {
        // Clamped so a value of 5 becomes 3 and -1 becomes 0, which keeps it a valid table index.
        entityData.set(SCALE, Math.max(0, Math.min(3, value)));
        refreshDimensions();
    }

    @Override
    public int scaleLevel() {
        return entityData.get(SCALE);
    }

    @Override
    public boolean isHostileVariant() {
        return true;
    }

    @Override
    public EntityDimensions getDefaultDimensions(
            Pose pose) {
        // Indexed by scale level, so level 2 gives 1.10 wide by 2.10 tall.
        float[] w = {0.30F, 0.70F, 1.10F, 1.50F};
        float[] h = {0.70F, 1.40F, 2.10F, 2.80F};
        return EntityDimensions.scalable(
                w[scaleLevel()], h[scaleLevel()]);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("RensouhouScale", scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, the smallest size.
        setScaleLevel(tag.getInt("RensouhouScale"));
    }
}
