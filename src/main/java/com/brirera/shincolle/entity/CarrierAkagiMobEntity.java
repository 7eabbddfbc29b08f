/*
 * Keeps a scale level, synced to clients and clamped to 0 through 3, that sets the hitbox size and
 * every hunger hook. setScaleLevel refreshes dimensions so the hitbox follows each change. Loading
 * also goes through setScaleLevel, so stored values are clamped too.
 */
package com.brirera.shincolle.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** Hostile Akagi whose size and hunger effect grow with its scale level. */
public final class CarrierAkagiMobEntity extends CarrierAkagiEntity implements Enemy {
    private static final EntityDataAccessor<Integer> SCALE_LEVEL =
            SynchedEntityData.defineId(CarrierAkagiMobEntity.class, EntityDataSerializers.INT);

    public CarrierAkagiMobEntity(EntityType<? extends CarrierAkagiMobEntity> type, Level level) {
        super(type, level, true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SCALE_LEVEL, 0);
    }

    /**
     * Turns the aura off entirely, and the parent's aiStep already skips it for the hostile form.
     */
    @Override
    public int applyJumpAura() { return 0; }
    /**
     * Only scale 3 gives amplifier 1, and lower scales give 0.
     */
    @Override
    protected int hungerAmplifier() { return scaleLevel() / 3; }
    @Override
    protected int hungerDuration() { return 100 + scaleLevel() * 50; }
    /**
     * The chance is 25, 50, 75 and 100 for scales 0 through 3.
     */
    @Override
    protected int hungerChance() { return Math.min(100, 25 + scaleLevel() * 25); }

    @Override
    public int scaleLevel() { return entityData.get(SCALE_LEVEL); }
    @Override
    public void setScaleLevel(int level) { entityData.set(SCALE_LEVEL, Math.max(0, Math.min(3, level))); refreshDimensions(); }

    /**
     * Each scale step adds the base width 0.6 and height 1.875, so scale 3 is four times the base
     * size.
     */
    @Override public EntityDimensions getDefaultDimensions(Pose pose) { return switch (scaleLevel()) { case 1 -> EntityDimensions.fixed(1.2F, 3.75F); case 2 -> EntityDimensions.fixed(1.8F, 5.625F); case 3 -> EntityDimensions.fixed(2.4F, 7.5F); default -> EntityDimensions.fixed(0.6F, 1.875F); }; }
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("AkagiScaleLevel", scaleLevel()); }
    /**
     * A missing key reads as 0, which is the smallest size.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); setScaleLevel(tag.getInt("AkagiScaleLevel")); }
}
