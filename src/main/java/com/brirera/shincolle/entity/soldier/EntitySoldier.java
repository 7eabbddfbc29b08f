package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.ai.EntityAIShipRangeAttack;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyMath;
import com.brirera.shincolle.entity.BasicEntityShipSmall;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A soldier ship whose appearance, name and voice come from a packed
 * {@code look} value (see {@link SoldierLook}).
 */
public class EntitySoldier extends BasicEntityShipSmall implements ISoldier {

	// cooldown passed to SoldierSkills.tick
	private int skillCooldown = 40;
	/** The packed look, synced to clients. */
	private static final EntityDataAccessor<Long> LOOK = SynchedEntityData
			.defineId(EntitySoldier.class, EntityDataSerializers.LONG);

	public EntitySoldier(EntityType<? extends EntitySoldier> type, net.minecraft.world.level.Level world) {
		super(type, world);
		// infantry-size: half width, ~1.5 blocks tall, walks up 1-block steps.
		this.setSize(0.5F, 1.5F);

		// These state values are set before postInit, which must run last in this constructor.
		this.setStateMinor(19, -1);
		this.setStateMinor(20, 80);
		this.setStateMinor(25, 5);
		this.setStateMinor(13, 1);
		this.ModelPos = new float[] { 0F, 25F, 0F, 50F };
		com.brirera.shincolle.compat.LegacyEntities.setStepHeight(this, 1.0F);
		this.StateFlag[15] = false;
		this.StateFlag[16] = false;
		this.StateFlag[24] = true;
		this.postInit();
	}

	public EntitySoldier(net.minecraft.world.level.Level world) {
		this(com.brirera.shincolle.init.ModEntity.type(EntitySoldier.class), world);
	}

	@Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(LOOK, 0L);
	}

	@Override public long getLook() { return this.entityData.get(LOOK); }

	/** Sets the look without recording it or naming the soldier. */
	protected void setLookOnly(long look) {
		// Bit 62 is set on every stored look, so a stored look is never 0 even when the argument
		// is 0.
		this.entityData.set(LOOK, look | (1L << 62)); // always sets bit 62
	}

	/** Whether this is a plain soldier: tracked as active for its owner and runs soldier skills. */
	protected boolean isPlainSoldier() { return true; }

	/**
	 * Sets the look, records it in the world's soldier data and names the
	 * soldier after it unless it already has a custom name.
	 */
	@Override public void setLook(long look) {
		this.entityData.set(LOOK, look | (1L << 62));
		if (!this.level().isClientSide() && this.level().getServer() != null) {
			com.brirera.shincolle.capability.SoldierData d =
					com.brirera.shincolle.capability.SoldierData.get(this.level().getServer());
			// The world data records the look as passed, without bit 62. This happens only on the
			// server.
			d.mark(look);
		}
		// An existing custom name is kept; the look only names unnamed soldiers.
		if (!this.hasCustomName()) this.setNameTag(SoldierNames.get(look));
	}

	public int getEquipType() { return 1; }

	/** Adds the ranged attack on top of the ship goals, which already pick up items. */
	@Override
	public void setAIList() {
		super.setAIList();
		this.goalSelector.addGoal(11, new EntityAIShipRangeAttack(this));
	}

	@Override
	public void aiStep() {
		// every 32 ticks on the server: roll a look if missing and register as active for the owner
		if (!this.level().isClientSide() && this.level().getServer() != null && (this.tickCount & 31) == 1) {
			com.brirera.shincolle.capability.SoldierData d =
					com.brirera.shincolle.capability.SoldierData.get(this.level().getServer());
			if (!this.hasLook()) {
				// faction comes from the owner, 0 without owner or for negative values
				int master = LegacyEntities.ownerUUID(this) == null ? 0 : com.brirera.shincolle.capability.FactionData
						.get(this.level().getServer()).get(LegacyEntities.ownerUUID(this)).faction;
				// A negative owner faction is clamped to 0, the same as having no owner.
				this.setLook(d.newLook(LegacyMath.random(this.random), master < 0 ? 0 : master, -1));
				if (this.getOwner() instanceof net.minecraft.world.entity.player.Player p)
					p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
							"chat.shincolle:soldier.joined", this.getDisplayName(), this.describe())
							.withStyle(net.minecraft.ChatFormatting.AQUA));
			}
			// Re-registered every 32 ticks while the soldier has an owner, not only once.
			if (this.isPlainSoldier() && LegacyEntities.ownerUUID(this) != null)
				d.addActive(LegacyEntities.ownerUUID(this), this.getUUID());
		}
		// soldier skills
		if (!this.level().isClientSide() && this.isPlainSoldier() && this.hasLook() && !this.getIsSitting() && this.isAlive())
			this.skillCooldown = SoldierSkills.tick(this, this.getLook(), this.skillCooldown, false);
		// The soldier logic runs before the base AI in each tick.
		super.aiStep();
	}

	/** Scales the first five raw attributes by the look's stats multiplier. */
	@Override
	public void calcShipAttributesAddRaw() {
		// A multiplier of exactly 1 skips the loop. For example, m = 1.5 turns a raw value of 4
		// into 6 for indices 0 to 4.
		float m = SoldierLook.statsMultiplier(this.getLook());
		if (m != 1.0F) {
			float[] f = this.getAttrs().getAttrsRaw();
			for (int i = 0; i <= 4; i++) f[i] *= m;
		}
	}

	/** Drops a destroyed plain soldier from its owner's active list. */
	@Override
	public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
		super.remove(reason);
		// Only removals that destroy the entity, such as killed or discarded, clear the active
		// entry. Unloading or changing dimension keeps it.
		if (this.isPlainSoldier() && reason.shouldDestroy() && !this.level().isClientSide()
				&& this.level().getServer() != null && LegacyEntities.ownerUUID(this) != null)
			com.brirera.shincolle.capability.SoldierData.get(this.level().getServer())
					.removeActive(LegacyEntities.ownerUUID(this), this.getUUID());
	}

	/** Riders sit lower while the soldier sits. */
	@Override
	public double getPassengersRidingOffset() {
		// With a height of 1.5, riders sit at 0.18 while sitting and at 1.155 otherwise.
		return this.isOrderedToWait()
				? this.getBbHeight() * (double) 0.12F : this.getBbHeight() * (double) 0.77F;
	}

	/**
	 * A one-line description of the look: the tier, plus the gear when
	 * look field 1 is 1 and gear is set.
	 */
	public net.minecraft.network.chat.Component describe() {
		long look = this.getLook();
		net.minecraft.network.chat.Component tier = net.minecraft.network.chat.Component.translatable(
				"gui.shincolle:soldier.tier." + SoldierLook.TIERS[SoldierLook.tier(look)]);
		// Gear is shown only when look field 1 is 1 and field 16 is non-zero. Otherwise the tier
		// is returned alone.
		int gear = com.brirera.shincolle.entity.soldier.SoldierLook.get(look, SoldierLook.GEAR);
		if (com.brirera.shincolle.entity.soldier.SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE && gear != SoldierLook.GEAR_NONE)
			return net.minecraft.network.chat.Component.empty().append(tier).append(" · ")
					.append(net.minecraft.network.chat.Component.translatable(
							"gui.shincolle:soldier.gear." + gear));
		return tier;
	}

	@Override
	protected net.minecraft.sounds.SoundEvent getAmbientSound() {
		// idle vs combat voice
		boolean fighting = this.getTarget() != null;
		net.minecraft.sounds.SoundEvent s = com.brirera.shincolle.init.MaleVoices.get(this.getLook(),
				fighting ? 1 : 0);
		// Without a voice for this look, the inherited sound is used. The hurt and death sounds
		// below do the same.
		return s != null ? s : super.getAmbientSound();
	}

	@Override
	protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
		net.minecraft.sounds.SoundEvent s = com.brirera.shincolle.init.MaleVoices.get(this.getLook(), 2);
		return s != null ? s : super.getHurtSound(source);
	}

	@Override
	protected net.minecraft.sounds.SoundEvent getDeathSound() {
		net.minecraft.sounds.SoundEvent s = com.brirera.shincolle.init.MaleVoices.get(this.getLook(), 3);
		return s != null ? s : super.getDeathSound();
	}

	// NBT — the look
	@Override
	public void load(ValueInput nbtIn) {
		net.minecraft.nbt.CompoundTag nbt = com.brirera.shincolle.compat.LegacyNbt.readAll(nbtIn);
		super.load(nbtIn);
			// The stored value is set directly, so loading neither marks the look in world data
			// nor renames the soldier. Without the tag the look stays 0.
			if (nbt.contains("SoldierLook")) this.entityData.set(LOOK, nbt.getLongOr("SoldierLook", 0L));
	}

	@Override
	public void saveWithoutId(ValueOutput nbtOut) {
		net.minecraft.nbt.CompoundTag nbt = new net.minecraft.nbt.CompoundTag();
		super.saveWithoutId(nbtOut);
		// The look is always written, even when it is 0.
		nbt.putLong("SoldierLook", this.getLook());
		com.brirera.shincolle.compat.LegacyNbt.writeAll(nbtOut, nbt);
	}
}
