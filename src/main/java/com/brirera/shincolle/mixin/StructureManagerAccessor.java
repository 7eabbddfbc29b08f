/*
 * Exposes the private level field of StructureManager through a generated getter, giving other
 * code the LevelAccessor that a structure manager works against.
 */
package com.brirera.shincolle.mixin;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureManager.class)
public interface StructureManagerAccessor {

    @Accessor("level")
    LevelAccessor shincolle$getLevel();
}
