/*
 * Mixin accessor that returns a mob's goal selector, read by casting the Mob to this interface.
 */
package com.brirera.shincolle.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobAccessor {

    @Accessor("goalSelector")
    GoalSelector shincolle$getGoalSelector();
}
