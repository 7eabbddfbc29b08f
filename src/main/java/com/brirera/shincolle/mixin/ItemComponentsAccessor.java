/*
 * Setter for Item's final components field. @Mutable lets Mixin drop final so the map can be
 * replaced.
 */
package com.brirera.shincolle.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.world.item.Item.class)
public interface ItemComponentsAccessor {

    @org.spongepowered.asm.mixin.Mutable
    @org.spongepowered.asm.mixin.gen.Accessor("components")
    void shincolle$setComponents(net.minecraft.core.component.DataComponentMap components);
}
