/*
 * Hostile form of the two-call cannon ship. It passes true to the parent so aiStep skips the aura,
 * and it overrides the aura to do nothing when called directly. It adds a synced scale level from
 * 0 to 3 that picks one of four fixed hitbox sizes. The scale level is saved under its own key.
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

/** 敵方大和。與僕方共用主砲邏輯，但不提供防禦光環，碰撞箱依縮放等級調整。 */
public final class YamatoMobEntity extends YamatoEntity implements Enemy {

    private static final EntityDataAccessor<Integer> SCALE_LEVEL =
            SynchedEntityData.defineId(YamatoMobEntity.class, EntityDataSerializers.INT);

    public YamatoMobEntity(EntityType<? extends YamatoMobEntity> type, Level level) {
        super(type, level, true);
    }

    @Override
    public int applyDefensiveAura() {
        return 0;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SCALE_LEVEL, 0);
    }

    @Override
    public int scaleLevel() {
        return entityData.get(SCALE_LEVEL);
    }

    @Override
    public void setScaleLevel(int level) {
        // Clamps to 0..3 (5 becomes 3, -1 becomes 0), then recomputes the hitbox so the new size
        // applies at once.
        entityData.set(SCALE_LEVEL, Math.max(0, Math.min(3, level)));
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Each step adds 0.5 to the width and 2.1 to the height over the base 0.8 by 2.1.
        return switch (scaleLevel()) {
            case 1 -> EntityDimensions.fixed(1.3F, 4.2F);
            case 2 -> EntityDimensions.fixed(1.8F, 6.3F);
            case 3 -> EntityDimensions.fixed(2.3F, 8.4F);
            default -> EntityDimensions.fixed(0.8F, 2.1F);
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("YamatoScaleLevel", scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Goes through setScaleLevel so a saved value is clamped and the hitbox refreshed; a
        // missing key reads as 0.
        setScaleLevel(tag.getInt("YamatoScaleLevel"));
    }
}
