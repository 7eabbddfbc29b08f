/*
 * A hostile Hiei whose size and poison strength follow a synced scale level of 0-3 instead of ship
 * level. The scale sets the hitbox, the smoke position and the poison chance, duration and
 * amplifier, and it is saved under its own key. The owner aura is disabled.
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

public final class HieiMobEntity extends HieiEntity implements Enemy {
    /**
     * Synced entity data, so the client and server read the same scale.
     */
    private static final EntityDataAccessor<Integer> SCALE = SynchedEntityData.defineId(HieiMobEntity.class, EntityDataSerializers.INT);

    public HieiMobEntity(EntityType<? extends HieiMobEntity> type, Level level) {
        super(type, level);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(SCALE, 0); }
    @Override public int scaleLevel() { return entityData.get(SCALE); }
    /**
     * Clamps to 0-3 so the scale can index the smoke arrays, then refreshes the hitbox.
     */
    @Override public void setScaleLevel(int level) { entityData.set(SCALE, Math.max(0, Math.min(3, level))); refreshDimensions(); }
    @Override public int applyHealthAura() { return 0; }
    /**
     * Gives amplifiers 0, 0, 1, 2 for scales 0-3, because the division by 1.5 is truncated.
     */
    @Override protected int weaknessAmplifier() { return (int) (scaleLevel() / 1.5D); }
    /**
     * The poison lasts from 80 ticks at scale 0 to 230 at scale 3.
     */
    @Override protected int weaknessDuration() { return 80 + scaleLevel() * 50; }
    @Override protected int weaknessChance() { return Math.min(100, 25 + scaleLevel() * 25); } // 0-1-2-3 -> 25-50-75-100%

    @Override
    protected void spawnFunnelSmoke() {
        // Offsets per scale. They are indexed directly and rely on the clamp in setScaleLevel.
        double[] xArr = new double[]{-0.60D, -1.16D, -1.76D, -2.36D};
        double[] yArr = new double[]{1.17D, 2.30D, 3.40D, 4.60D};
        spawnSmoke(xArr[scaleLevel()], yArr[scaleLevel()], Math.toRadians(getYRot()));
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Scales 1-3 are 2, 3 and 4 times the base 0.6 x 1.875 box. Other values use the base box.
        return switch (scaleLevel()) { case 1 -> EntityDimensions.fixed(1.20F, 3.75F); case 2 -> EntityDimensions.fixed(1.80F, 5.625F); case 3 -> EntityDimensions.fixed(2.40F, 7.50F); default -> EntityDimensions.fixed(0.60F, 1.875F); };
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("HieiScaleLevel", scaleLevel()); }
    /**
     * A missing key reads as 0, and any stored value passes through the clamp.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); setScaleLevel(tag.getInt("HieiScaleLevel")); }
}
