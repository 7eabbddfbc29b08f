// Stand-in for the game API: the arrow base under its newer package name (the same thing as projectile.AbstractArrow).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.AbstractArrow {
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
}
