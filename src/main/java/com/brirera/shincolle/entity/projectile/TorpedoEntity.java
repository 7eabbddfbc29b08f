/*
 * A torpedo is the shared combat projectile tagged with the TORPEDO attack type and has no
 * behaviour of its own.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class TorpedoEntity extends TypedCombatProjectileEntity {
	public TorpedoEntity(EntityType<? extends TorpedoEntity> type, Level level) {
		super(type, level, AttackType.TORPEDO);
	}
	public TorpedoEntity(Level level, LivingEntity owner) {
		// The owner is set here so that a later configure call can capture its snapshots.
		this(ModEntities.TORPEDO.get(), level); setOwnerAndDefaults(owner);
	}
}
