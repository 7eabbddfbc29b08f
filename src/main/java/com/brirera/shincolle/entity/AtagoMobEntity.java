/*
 * Hostile Atago whose size and slowing strength come from a synced scale level from 0 to 3 instead
 * of ship level. Scale is clamped on every set, saved with the entity and restored through the
 * same setter, and each change resizes the bounding box.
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

/** Hostile Atago: scale level controls size and abilities. */
public final class AtagoMobEntity extends AtagoEntity implements Enemy {
    private static final EntityDataAccessor<Integer> SCALE =
            SynchedEntityData.defineId(AtagoMobEntity.class, EntityDataSerializers.INT);

    public AtagoMobEntity(EntityType<? extends AtagoMobEntity> type, Level level) {
        super(type, level);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(SCALE, 0);
    }

    @Override public int scaleLevel() { return this.entityData.get(SCALE); }

    @Override public void setScaleLevel(int value) {
        // Clamps to 0..3, so setting 5 stores 3; refreshDimensions then recomputes the hitbox from
        // getDefaultDimensions.
        this.entityData.set(SCALE, Math.max(0, Math.min(3, value)));
        this.refreshDimensions();
    }

    /**
     * Integer division gives amplifier 0 at scales 0 and 1, and 1 at scales 2 and 3.
     */
    @Override protected int slowAmplifier() {
        return this.scaleLevel() / 2;
    }

    @Override protected int slowDuration() { return 100 + this.scaleLevel() * 50; }

    /**
     * Gives 25, 50, 75 and 100 percent for scales 0 to 3; the slow duration runs from 100 to 250
     * ticks over the same range.
     */
    @Override protected int slowChance() { return Math.min(100, 25 + this.scaleLevel() * 25); }

    @Override protected boolean createsBlackHole() { return this.scaleLevel() >= 2; }

    @Override protected int blackHoleLevel() { return 150; }

    @Override public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (this.scaleLevel()) {
            case 1 -> EntityDimensions.fixed(0.9F, 3.5F);
            case 2 -> EntityDimensions.fixed(1.3F, 5.25F);
            case 3 -> EntityDimensions.fixed(1.7F, 7.0F);
            default -> EntityDimensions.fixed(0.75F, 1.75F);
        };
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putInt("AtagoScaleLevel", this.scaleLevel());
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        // Going through setScaleLevel clamps saved values and resizes the entity; a tag without
        // the key reads as 0.
        super.readAdditionalSaveData(tag); this.setScaleLevel(tag.getInt("AtagoScaleLevel"));
    }
}
