/*
 * A hostile Takao with a synced scale level from 0 to 3. The level sets its hitbox and the
 * strength of the slow effect and black-hole options that the parent reads through overridden
 * hooks. The level is saved under its own key and loaded back through the clamping setter.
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

public final class TakaoMobEntity extends TakaoEntity implements Enemy {
    /**
     * Synced integer with a default of 0. Every write goes through setScaleLevel, which clamps it
     * to 0–3.
     */
    private static final EntityDataAccessor<Integer> SCALE =
            SynchedEntityData.defineId(TakaoMobEntity.class, EntityDataSerializers.INT);

    public TakaoMobEntity(EntityType<? extends TakaoMobEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SCALE, 0);
    }

    @Override
    public int scaleLevel() {
        return entityData.get(SCALE);
    }

    @Override
    public void setScaleLevel(int level) {
        // Clamps the value, for example 7 becomes 3, then resizes the bounding box.
        entityData.set(SCALE, Math.max(0, Math.min(3, level)));
        refreshDimensions();
    }

    @Override
    protected int slowAmplifier() {
        // Integer division gives amplifier 0 for levels 0 and 1, and amplifier 1 for levels 2 and
        // 3.
        return scaleLevel() / 2;
    }

    @Override
    protected int slowDuration() {
        // 100, 150, 200 and 250 ticks for levels 0 to 3.
        return 100 + scaleLevel() * 50;
    }

    @Override
    protected int slowChance() {
        // 25, 50, 75 and 100 for levels 0 to 3. The cap at 100 is only reached at level 3.
        return Math.min(100, 25 + scaleLevel() * 25);
    }

    @Override
    protected boolean createsBlackHole() {
        // Only levels 2 and 3 create the black hole.
        return scaleLevel() >= 2;
    }

    @Override
    protected int blackHoleLevel() {
        // A fixed value that does not change with the scale level.
        return 150;
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Height is 1.75 × (level + 1), and width grows from 0.75 up to 1.7.
        return switch (scaleLevel()) {
            case 1 -> EntityDimensions.fixed(0.9F, 3.5F);
            case 2 -> EntityDimensions.fixed(1.3F, 5.25F);
            case 3 -> EntityDimensions.fixed(1.7F, 7.0F);
            default -> EntityDimensions.fixed(0.75F, 1.75F);
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("TakaoScaleLevel", scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, so the entity loads at base size.
        setScaleLevel(tag.getInt("TakaoScaleLevel"));
    }
}
