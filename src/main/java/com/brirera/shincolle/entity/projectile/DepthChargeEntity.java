/*
 * Anti-submarine projectile: both constructors tag it with AttackType.ANTI_SUB, and the owner
 * constructor builds it from the registered entity type and applies the owner defaults.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class DepthChargeEntity extends TypedCombatProjectileEntity {
    public DepthChargeEntity(EntityType<? extends DepthChargeEntity> type, Level level) {
        super(type, level, AttackType.ANTI_SUB);
    }

    /**
     * Used when firing; the type-and-level constructor serves the entity type factory.
     */
    public DepthChargeEntity(Level level, LivingEntity owner) {
        this(ModEntities.DEPTH_CHARGE.get(), level);
        setOwnerAndDefaults(owner);
    }
}
