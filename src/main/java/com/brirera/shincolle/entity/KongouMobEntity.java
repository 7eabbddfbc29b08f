/*
 * Turns Kongou into a hostile monster whose size, funnel smoke and weakness strength follow a
 * synced scale level from 0 to 3. Scale writes shown here pass through setScaleLevel, which clamps
 * the value and refreshes the bounding box, so the per-scale tables see indexes 0 to 3. The health
 * aura is disabled. The scale is saved and loaded under its own tag.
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

/**
 * Monster Kongou with scale levels 0-3 and per-scale funnel smoke.
 */
public final class KongouMobEntity extends KongouEntity implements Enemy {
    /**
     * Synced to clients so both sides agree on size and smoke positions; defaults to 0.
     */
    private static final EntityDataAccessor<Integer> SCALE =
            SynchedEntityData.defineId(KongouMobEntity.class, EntityDataSerializers.INT);

    public KongouMobEntity(final EntityType<? extends KongouMobEntity> type, final Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SCALE, 0);
    }

    @Override
    public int scaleLevel() {
        return this.entityData.get(SCALE);
    }

    @Override
    public void setScaleLevel(final int level) {
        // Clamps to 0 to 3, so -1 becomes 0. refreshDimensions makes the new size take effect
        // immediately.
        this.entityData.set(SCALE, Math.max(0, Math.min(3, level)));
        this.refreshDimensions();
    }

    @Override
    public int applyHealthAura() {
        return 0;
    }

    @Override
    protected int weaknessAmplifier() {
        // Amplifier by scale is 0, 0, 1, 2, since the cast truncates 2 / 1.5 to 1.
        return (int) (this.scaleLevel() / 1.5);
    }

    @Override
    protected int weaknessDuration() {
        // Weakness lasts 80, 130, 180 or 230 ticks for scales 0 to 3. The chance below is 25, 50,
        // 75 or 100 percent.
        return 80 + this.scaleLevel() * 50;
    }

    @Override
    protected int weaknessChance() {
        return Math.min(100, 25 + this.scaleLevel() * 25);
    }

    @Override
    protected void spawnFunnelSmoke() {
        final double yaw = Math.toRadians(this.getYRot());
        final double factor = this.scaleLevel() + 1.0D;
        // Each array holds one value per scale. Scale 2 puts the puffs 1.25 and 1.98 blocks
        // behind, at heights 3.57 and 3.18.
        final double[] firstRear = {-0.7, -0.82, -1.25, -1.64};
        final double[] firstHeight = {1.17, 2.47, 3.57, 4.74};
        final double[] secondRear = {-0.45, -1.33, -1.98, -2.61};
        final double[] secondHeight = {1.32, 2.21, 3.18, 4.27};
        this.spawnSmoke(firstRear[this.scaleLevel()], firstHeight[this.scaleLevel()], yaw);
        this.spawnSmoke(secondRear[this.scaleLevel()], secondHeight[this.scaleLevel()], yaw);
    }

    @Override
    public EntityDimensions getDefaultDimensions(final Pose pose) {
        // Each scale multiplies the base 0.6 by 1.875 box, so scale 3 is four times both, 2.4 by
        // 7.5.
        return switch (this.scaleLevel()) {
            case 1 -> EntityDimensions.fixed(1.2F, 3.75F);
            case 2 -> EntityDimensions.fixed(1.8F, 5.625F);
            case 3 -> EntityDimensions.fixed(2.4F, 7.5F);
            default -> EntityDimensions.fixed(0.6F, 1.875F);
        };
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("KongouScaleLevel", this.scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag reads as 0, and the setter clamps any stored value.
        this.setScaleLevel(tag.getInt("KongouScaleLevel"));
    }
}
