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

/**
 * Hostile Ro-500. Uses the same combat as {@link SubmarineRo500Entity} and
 * carries a synced scale level that sets its size.
 */
public final class SubmarineRo500MobEntity extends SubmarineRo500Entity implements Enemy {

    /** Synced scale level: 0 (smallest) to 3 (largest). */
    private static final EntityDataAccessor<Integer> SCALE_LEVEL =
            SynchedEntityData.defineId(SubmarineRo500MobEntity.class, EntityDataSerializers.INT);

    public SubmarineRo500MobEntity(EntityType<? extends SubmarineRo500MobEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean usesMarriageConcealment() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // New entities start at level 0 and the smallest size.
        builder.define(SCALE_LEVEL, 0);
    }

    /** @return current scale level (0-3); higher is larger. */
    @Override
    public int scaleLevel() {
        return entityData.get(SCALE_LEVEL);
    }

    /** Sets the scale level (clamped 0-3) and updates the hitbox. */
    @Override
    public void setScaleLevel(int level) {
        // Out-of-range input is clamped: 5 becomes 3 and -1 becomes 0. Dimensions are refreshed so
        // the hitbox follows the new level.
        entityData.set(SCALE_LEVEL, Math.max(0, Math.min(3, level)));
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        int s = scaleLevel();
        // Base size is 0.6x1.4; higher scale levels grow.
        return switch (s) {
            case 3 -> EntityDimensions.fixed(1.5F, 5.6F);
            case 2 -> EntityDimensions.fixed(1.2F, 4.2F);
            case 1 -> EntityDimensions.fixed(0.9F, 2.8F);
            // Anything other than 1 to 3 falls back to the base size.
            default -> EntityDimensions.fixed(0.6F, 1.4F);
        };
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            return;
        }
        // Occasionally turns invisible for a short time.
        if (tickCount % 128 == 0 && getRandom().nextBoolean()) {
            addEffect(new MobEffectInstance(
                    MobEffects.INVISIBILITY,
                    40 + scaleLevel() * 10, 0, false, false));
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved on every write so the size survives reloads.
        tag.putInt("Ro500ScaleLevel", scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, and out-of-range saved values are clamped by setScaleLevel.
        setScaleLevel(tag.getInt("Ro500ScaleLevel"));
    }
}
