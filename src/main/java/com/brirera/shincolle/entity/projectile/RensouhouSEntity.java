/*
 * A battleship drone variant differs from its parent only by returning true from
 * isBattleshipVariant; both constructors pass straight through to the parent.
 */
package com.brirera.shincolle.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Battleship variant of the Rensouhou. */
public final class RensouhouSEntity extends RensouhouEntity {
    public RensouhouSEntity(EntityType<? extends RensouhouSEntity> type, Level level) {
        super(type, level);
    }

    public RensouhouSEntity(
            EntityType<? extends RensouhouSEntity> type, Level level, LivingEntity owner) {
        super(type, level, owner);
    }

    @Override
    public boolean isBattleshipVariant() {
        return true;
    }
}
