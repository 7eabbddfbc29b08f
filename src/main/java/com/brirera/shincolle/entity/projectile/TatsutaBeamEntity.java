/*
 * A short-lived beam that ignores arrow physics. Each server tick it moves by its own velocity,
 * emits trail particles and damages the living entities inside its swept path. It hits each entity
 * at most once and stops when it has moved eight times or when its owner is gone or dead. Age and
 * the set of struck entities are saved, so a reloaded beam neither hits the same target again nor
 * outlives its limit. Damage goes through the parent's shared combat resolution, tagged with this
 * beam's own damage type.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModSounds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TatsutaBeamEntity extends TypedCombatProjectileEntity {
	public static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.create(
			Registries.DAMAGE_TYPE,
			ResourceLocation.fromNamespaceAndPath("shincolle", "tatsuta_beam"));
	/**
	 * Raised before the beam moves, so it moves on ticks 1 through 8 and is discarded at the start
	 * of the ninth.
	 */
	private int age;
	/**
	 * UUIDs of entities already struck; this enforces the once-per-target rule across ticks and
	 * across save and reload.
	 */
	private final Set<UUID> hits = new HashSet<>();
	public TatsutaBeamEntity(EntityType<? extends TatsutaBeamEntity> type, Level level) {
		super(type, level, AttackType.HEAVY_SHELL);
		setNoGravity(true); noPhysics = true;
	}
	public TatsutaBeamEntity(Level level, LivingEntity owner) {
		this(ModEntities.TATSUTA_BEAM.get(), level); setOwnerAndDefaults(owner);
	}
	/**
	 * Returning false makes the beam immune to all damage, including the parent's shoot-down path.
	 */
	@Override public boolean hurt(DamageSource source, float amount) { return false; }
	@Override public boolean isPushable() { return false; }
	@Override public boolean canBeCollidedWith() { return false; }
	/**
	 * The beam is the direct entity and the owner the causing entity; the holder lookup throws if
	 * DAMAGE_TYPE is not registered.
	 */
	@Override protected DamageSource combatDamageSource(Entity owner) {
		return new DamageSource(level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
				.getHolderOrThrow(DAMAGE_TYPE), this, owner);
	}
	@Override protected void onCombatDamageAccepted(Entity target, Entity owner) {
		super.onCombatDamageAccepted(target, owner);
		if (level() instanceof ServerLevel server) {
			// Runs only after target.hurt accepted the damage: one explosion 1.5 above the target,
			// then 15 lava particles with random x and z offsets in [-1.5, 1.5).
			server.sendParticles(ParticleTypes.EXPLOSION, target.getX(), target.getY()+1.5,
					target.getZ(), 1, 0, 0, 0, 0);
			for (int i = 0; i < 15; i++) {
				server.sendParticles(ParticleTypes.LAVA, target.getX()+random.nextFloat()*3-1.5,
						target.getY()+1, target.getZ()+random.nextFloat()*3-1.5, 1,0,0,0,0);
			}
		}
	}
	@Override public void tick() {
		tickCount++;
		// Replaces the arrow tick entirely; only the base entity tick runs, so arrow collision,
		// drag and gravity never apply.
		baseTick();
		if (++age > 8) { discard(); return; }
		// Captured before the move so the swept box spans both the old and the new position.
		AABB previous = getBoundingBox();
		Vec3 movement = getDeltaMovement();
		setPos(position().add(movement));
		// Clients only move the beam; particles, owner checks and hits happen on the server.
		if (level().isClientSide()) return;
		if (level() instanceof ServerLevel server) {
			server.sendParticles(ParticleTypes.END_ROD,getX(),getY(),getZ(),5,0.35,0.35,0.35,0.02);
			server.sendParticles(ParticleTypes.ELECTRIC_SPARK,getX(),getY(),getZ(),3,0.2,0.2,0.2,0.04);
		}
		Entity owner = getOwner();
		if (owner == null || !owner.isAlive()) {
			discard();
			return;
		}
		// Each living entity along the swept path is hit at most once.
		AABB swept = previous.expandTowards(movement).inflate(1.5);
		// The path box is grown by 1.5 on every side; e.g. a 0.5-wide box moving 4 along x spans
		// 4.5, then 7.5 after inflating. The owner is skipped, and so are friendly targets of a
		// ship owner.
		for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, swept,
				e -> e != owner && e.isAlive() && (!(owner instanceof PlayableShipEntity ship)
				|| !ship.isFriendlyTarget(e)))) {
			// add returns false for a repeat, so the sound and the damage run once per target.
			if (hits.add(target.getUUID())) {
				playSound(ModSounds.SHIP_EXPLODE.get(), ShipPresentationConfig.attackVolume()*1.5F,
						0.7F/(random.nextFloat()*0.4F+0.8F));
				resolveCombatImpact(target);
			}
		}
	}
	@Override public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag); tag.putInt("TatsutaBeamAge",age); ListTag list=new ListTag();
		for (UUID id : hits) list.add(NbtUtils.createUUID(id));
		tag.put("TatsutaBeamHits",list);
	}
	@Override public void readAdditionalSaveData(CompoundTag tag) {
		// A negative saved age is clamped to 0, and entries that do not hold four ints are dropped
		// instead of being read as UUIDs.
		super.readAdditionalSaveData(tag); age=Math.max(0,tag.getInt("TatsutaBeamAge")); hits.clear();
		for (Tag hit : tag.getList("TatsutaBeamHits",Tag.TAG_INT_ARRAY))
			if (((IntArrayTag)hit).getAsIntArray().length==4) hits.add(NbtUtils.loadUUID(hit));
	}
}
