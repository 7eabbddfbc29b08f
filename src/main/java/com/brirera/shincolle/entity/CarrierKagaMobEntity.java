/*
 * Hostile Kaga variant that keeps a synced scale level from 0 to 3 and derives its hitbox and its
 * hunger effect numbers from that level. The level lives in synced entity data so clients see the
 * same size. setScaleLevel clamps it and refreshes the dimensions, and the save methods store it
 * under one tag key.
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

/** Hostile Kaga variant whose synced scale level drives its size and hunger effect strength. */
public final class CarrierKagaMobEntity extends CarrierKagaEntity implements Enemy
{
    /**
     * Needs a default in defineSynchedData before get or set is used on it.
     */
    private static final EntityDataAccessor<Integer> SCALE_LEVEL =
        SynchedEntityData.defineId(CarrierKagaMobEntity.class, EntityDataSerializers.INT);

    public CarrierKagaMobEntity(EntityType<? extends CarrierKagaMobEntity> type, Level level)
    {
        super(type, level, true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        super.defineSynchedData(builder);
        // Every new entity starts at scale 0, the smallest size.
        builder.define(SCALE_LEVEL, 0);
    }

    @Override
    public int applyJumpAura()
    {
        // The hostile variant applies no jump aura.
        return 0;
    }

    @Override
    protected int hungerAmplifier()
    {
        // Integer division gives amplifier 0 for levels 0 to 2 and amplifier 1 at level 3.
        return scaleLevel() / 3;
    }

    @Override
    protected int hungerDuration()
    {
        // In ticks this is 100, 150, 200 and 250 for levels 0 to 3.
        return 100 + scaleLevel() * 50;
    }

    @Override
    protected int hungerChance()
    {
        // Adds 25 percent per level, starting at 25. Level 3 reaches exactly 100, so the cap only
        // matters if a stored level ever exceeds 3.
        return Math.min(100, 25 + scaleLevel() * 25);
    }

    @Override
    public int scaleLevel()
    {
        return entityData.get(SCALE_LEVEL);
    }

    @Override
    public void setScaleLevel(int scaleLevel)
    {
        // Clamps to 0..3, so 5 becomes 3 and -2 becomes 0. refreshDimensions follows so the hitbox
        // matches the new level at once.
        entityData.set(SCALE_LEVEL, Math.max(0, Math.min(3, scaleLevel)));
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose)
    {
        // Each level scales the 0.6 by 1.875 base linearly. For example, level 2 is three times
        // the base, 1.8 by 5.625.
        return switch (scaleLevel()) {
            case 1 -> EntityDimensions.fixed(1.2F, 3.75F);
            case 2 -> EntityDimensions.fixed(1.8F, 5.625F);
            case 3 -> EntityDimensions.fixed(2.4F, 7.5F);
            default -> EntityDimensions.fixed(0.6F, 1.875F);
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound)
    {
        super.addAdditionalSaveData(compound);
        compound.putInt("KagaScaleLevel", scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound)
    {
        super.readAdditionalSaveData(compound);
        // Goes through setScaleLevel so the stored value is clamped and the size refreshed. A
        // missing key reads as 0.
        setScaleLevel(compound.getInt("KagaScaleLevel"));
    }
}
