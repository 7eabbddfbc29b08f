/*
 * Mixin accessor that exposes a setter for BaseContainerBlockEntity's custom name field, reached
 * by casting the block entity to this interface.
 */
package com.brirera.shincolle.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BaseContainerBlockEntity.class)
public interface BaseContainerBlockEntityAccessor {

    @Accessor("name")
    void shincolle$setName(Component name);
}
