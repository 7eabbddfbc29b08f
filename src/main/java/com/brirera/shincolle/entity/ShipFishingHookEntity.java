/*
 * Bobber that follows a PlayableShipEntity's fishing. The server holds the owner directly and
 * syncs its entity id so clients can look it up. Each server tick discards the hook once the owner
 * is gone, dead or has no fishing ticks left, and plays one splash; client ticks only spawn bubble
 * and fishing particles. Nothing is saved, so after a reload the missing server owner discards the
 * hook on its first tick.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.particle.FishingWater;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class ShipFishingHookEntity extends Entity {
	private static final EntityDataAccessor<Integer> OWNER =
			SynchedEntityData.defineId(ShipFishingHookEntity.class, EntityDataSerializers.INT);

	private PlayableShipEntity serverOwner;

	public ShipFishingHookEntity(EntityType<? extends ShipFishingHookEntity> type, Level level) {
		super(type, level);
		// No collision physics and no frustum culling; visibility is decided by distance alone.
		this.noPhysics = true;
		this.noCulling = true;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Average box size ×4, with NaN falling back to 4, then ×64 and squared: a size of 0.25
		// gives a render range of 64 blocks.
		double size = this.getBoundingBox().getSize() * 4D;
		if (Double.isNaN(size)) size = 4D;
		size *= 64D;
		return distance < size * size;
	}

	/**
	 * Must be called on the server before the first tick, or tick finds no owner and discards the
	 * hook.
	 */
	public void setOwner(PlayableShipEntity owner) {
		this.serverOwner = owner;
		this.entityData.set(OWNER, owner.getId());
	}

	public PlayableShipEntity owner() {
		if (this.level().isClientSide()) {
			// Clients resolve the synced id; the default -1 or an unknown id yields null.
			return this.level().getEntity(this.entityData.get(OWNER))
					instanceof PlayableShipEntity ship ? ship : null;
		}
		return this.serverOwner;
	}

	@Override
	public void tick() {
		super.tick();
		if (!this.level().isClientSide()) {
			PlayableShipEntity owner = this.owner();
			if (owner == null || owner.isRemoved() || !owner.isAlive()
					|| owner.fishingTicksRemaining() <= 0) {
				this.discard();
				return;
			}
			// One splash at tick 4, at volume 0.25 with pitch between 0.6 and 1.4.
			if (this.tickCount == 4) {
				this.playSound(net.minecraft.sounds.SoundEvents.FISHING_BOBBER_SPLASH,
						0.25F, 1F + (this.random.nextFloat() - this.random.nextFloat()) * 0.4F);
			}
			return;
		}
		if (FishingWater.shouldEmit(this.tickCount, this.random)) {
			FishingWater.emit(this.position(), this.random, position -> {
				this.level().addParticle(net.minecraft.core.particles.ParticleTypes.BUBBLE,
						position.x, position.y, position.z, 0D, 0D, 0D);
				this.level().addParticle(net.minecraft.core.particles.ParticleTypes.FISHING,
						position.x, position.y, position.z, 0D, 0D, 0D);
			});
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// -1 means no owner has been set.
		builder.define(OWNER, -1);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}
}
