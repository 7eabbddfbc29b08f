/*
 * Anti-air projectile: both constructors tag it with AttackType.ANTI_AIR, and the owner
 * constructor builds it from the registered entity type and applies the owner defaults.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class AntiAirShellEntity extends TypedCombatProjectileEntity {
    public AntiAirShellEntity(EntityType<? extends AntiAirShellEntity> type, Level level) {
        super(type, level, AttackType.ANTI_AIR);
    }

    /**
     * Used when firing; the type-and-level constructor serves the entity type factory.
     */
    public AntiAirShellEntity(Level level, LivingEntity owner) {
        this(ModEntities.ANTI_AIR_SHELL.get(), level);
        setOwnerAndDefaults(owner);
    }
}
