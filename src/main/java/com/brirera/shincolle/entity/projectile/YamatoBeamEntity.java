/*
 * A beam projectile that uses the shared combat resolution under the HEAVY_SHELL attack type. When
 * created with an owner it flies without gravity, unlike the arrow default, and otherwise behaves
 * as a plain combat projectile.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class YamatoBeamEntity extends TypedCombatProjectileEntity {
	public YamatoBeamEntity(EntityType<? extends YamatoBeamEntity> type, Level level) {
		super(type, level, AttackType.HEAVY_SHELL);
	}
	public YamatoBeamEntity(Level level, LivingEntity owner) {
		this(ModEntities.YAMATO_BEAM.get(), level); setOwnerAndDefaults(owner);
		setNoGravity(true);
	}
}
