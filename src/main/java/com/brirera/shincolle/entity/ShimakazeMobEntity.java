/*
 * A hostile Shimakaze with a stock of ten rensouhou and a scale level from 0 to 3. The scale is
 * synced to clients and sets its size, its attack speed and the scale of its summons. Setting the
 * scale clamps it and refreshes dimensions so the bounding box follows. The level is saved under
 * its own NBT key.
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

public final class ShimakazeMobEntity extends ShimakazeEntity implements Enemy {
    /**
     * Synced int so clients see the same scale, and therefore the same size.
     */
    private static final EntityDataAccessor<Integer> SCALE = SynchedEntityData.defineId(
            ShimakazeMobEntity.class, EntityDataSerializers.INT);
    public ShimakazeMobEntity(EntityType<? extends ShimakazeMobEntity> type, Level level) {
        super(type, level, 10);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(SCALE, 0);
    }

    @Override public int scaleLevel() { return entityData.get(SCALE); }
    @Override public void setScaleLevel(int level) {
        // Clamped into 0 to 3, so 5 becomes 3 and -1 becomes 0.
        entityData.set(SCALE, Math.max(0, Math.min(3, level))); refreshDimensions();
    }

    @Override public double legacyAttackSpeed() {
        // Example: scale 2 gives a base of 1.6, which becomes 1.92 after the 1.2 factor; Haste II
        // then adds 1.2 for 3.12. Effect levels count at most 5, and the result never drops below
        // 0.2.
        float base = switch (scaleLevel()) { case 1 -> .9F; case 2 -> 1.6F; case 3 -> 2F; default -> .7F; };
        float bonus = 0;
        MobEffectInstance haste = getEffect(MobEffects.DIG_SPEED);
        MobEffectInstance fatigue = getEffect(MobEffects.DIG_SLOWDOWN);
        if (haste != null) bonus += .6F * Math.max(1, Math.min(5, haste.getAmplifier() + 1));
        if (fatigue != null) bonus -= .6F * Math.max(1, Math.min(5, fatigue.getAmplifier() + 1));
        return Math.max(.2F, base * 1.2F + bonus);
    }

    @Override protected int rensouhouScaleLevel() { return scaleLevel(); }

    /**
     * Scale 0 is 0.5 by 1.6, and each step adds 0.4 width and 1.6 height.
     */
    @Override public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (scaleLevel()) {
            case 1 -> EntityDimensions.fixed(.9F, 3.2F);
            case 2 -> EntityDimensions.fixed(1.3F, 4.8F);
            case 3 -> EntityDimensions.fixed(1.7F, 6.4F);
            default -> EntityDimensions.fixed(.5F, 1.6F);
        };
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putInt("ShimakazeScaleLevel", scaleLevel());
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        // A missing key reads as 0, the smallest size.
        super.readAdditionalSaveData(tag); setScaleLevel(tag.getInt("ShimakazeScaleLevel"));
    }
}
