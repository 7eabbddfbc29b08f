/*
 * Turns Kirishima into a hostile monster whose size and effect strength follow a synced scale
 * level from 0 to 3. setScaleLevel clamps the value and refreshes dimensions, and loading goes
 * through it too, so the smoke tables and the dimension switch see only 0 to 3. The friendly aura
 * is switched off. The blinding strike keeps Kirishima's logic but uses scale-based numbers.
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
 * Monster Kirishima with scale levels 0-3 and per-scale funnel smoke.
 */
public final class KirishimaMobEntity extends KirishimaEntity implements Enemy {
    /**
     * Synced to clients so both sides use the same size and smoke positions; defaults to 0.
     */
    private static final EntityDataAccessor<Integer> SCALE =
            SynchedEntityData.defineId(KirishimaMobEntity.class, EntityDataSerializers.INT);

    public KirishimaMobEntity(final EntityType<? extends KirishimaMobEntity> type, final Level level) {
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
        // Clamps to 0 to 3, so 5 becomes 3, keeping the smoke arrays in range. refreshDimensions
        // applies the new size immediately.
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
        // Blindness lasts 40, 70, 100 or 130 ticks for scales 0 to 3. The chance below runs 25,
        // 50, 75, 100 percent.
        return 40 + this.scaleLevel() * 30;
    }

    @Override
    protected int weaknessChance() {
        return Math.min(100, 25 + this.scaleLevel() * 25);
    }

    @Override
    protected void spawnFunnelSmoke() {
        final double[] rear = {-0.6, -1.16, -1.76, -2.36};
        final double[] height = {1.17, 2.3, 3.4, 4.6};
        this.spawnSmoke(rear[this.scaleLevel()], height[this.scaleLevel()], Math.toRadians(this.getYRot()));
    }

    @Override
    public EntityDimensions getDefaultDimensions(final Pose pose) {
        // Each scale multiplies the base 0.6 by 1.875 box, so scale 2 is three times both, 1.8 by
        // 5.625.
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
        tag.putInt("KirishimaScaleLevel", this.scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag reads as 0, and stored values pass the same clamp as setScaleLevel.
        this.setScaleLevel(tag.getInt("KirishimaScaleLevel"));
    }
}
