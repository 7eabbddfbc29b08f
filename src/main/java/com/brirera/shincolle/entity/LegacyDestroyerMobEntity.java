/*
 * Hostile destroyer base that keeps a synced size level from 0 to 3, which picks both the
 * collision box and where funnel smoke appears. The server changes the level through
 * setScaleLevel, which clamps it and resizes at once. Clients resize when the synced value arrives
 * in onSyncedDataUpdated. The level is written to entity NBT and read back through the same clamp.
 * On the client, smoke is spawned every fourth tick while the rigging is visible.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinition;

import net.minecraft.core.particles.ParticleTypes;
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
 * Shared hostile destroyer base with four size levels and funnel smoke.
 */
public abstract class LegacyDestroyerMobEntity extends PlayableShipEntity implements Enemy {
    /**
     * Synced so client copies see the same size; its value indexes the smoke offset arrays and
     * selects the dimension case.
     */
    private static final EntityDataAccessor<Integer> SCALE = SynchedEntityData.defineId(LegacyDestroyerMobEntity.class, EntityDataSerializers.INT);

    protected LegacyDestroyerMobEntity(EntityType<? extends LegacyDestroyerMobEntity> type, Level level, ShipDefinition definition) {
        super(type, level, definition);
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
    public void setScaleLevel(int value) {
        // The clamp keeps the value a valid index for the four-entry smoke arrays, so 7 becomes 3
        // and -2 becomes 0; refreshDimensions makes the bounding box match the new size straight
        // away.
        entityData.set(SCALE, Math.max(0, Math.min(3, value)));
        refreshDimensions();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Client copies never call setScaleLevel and only receive the new value through sync, so
        // they must resize here or their hitbox would stay at the old size.
        if (SCALE.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Each level adds 0.4 width and 1.5 height, going from 0.5x1.5 up to 1.7x6.0; the default
        // branch covers level 0.
        return switch (scaleLevel()) {
            case 1 -> EntityDimensions.fixed(0.9F, 3.0F);
            case 2 -> EntityDimensions.fixed(1.3F, 4.5F);
            case 3 -> EntityDimensions.fixed(1.7F, 6.0F);
            default -> EntityDimensions.fixed(0.5F, 1.5F);
        };
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Particles only matter on the client; the modulo spawns one puff every 4 ticks.
        if (level().isClientSide() && tickCount % 4 == 0 && isRiggingVisible()) {
            spawnFunnelSmoke();
        }
    }

    protected void spawnFunnelSmoke() {
        double[] backOffset = {-0.42, -0.8, -1.2, -1.65};
        double[] height = {1.4, 2.7, 4.1, 5.3};
        // The offset follows Minecraft's look vector (-sin yaw, cos yaw), so negative backOffset
        // values place smoke behind the ship; at yaw 0 and level 0 the puff sits 0.42 blocks
        // toward -z and 1.4 above the feet.
        double yaw = Math.toRadians(getYRot());
        level().addParticle(ParticleTypes.SMOKE,
                getX() - Math.sin(yaw) * backOffset[scaleLevel()],
                getY() + height[scaleLevel()],
                getZ() + Math.cos(yaw) * backOffset[scaleLevel()],
                0.02D, 0.04D, 0.02D);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("LegacyDestroyerMobScale", scaleLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, and the value goes through the clamp and dimension refresh.
        setScaleLevel(tag.getInt("LegacyDestroyerMobScale"));
    }
}
