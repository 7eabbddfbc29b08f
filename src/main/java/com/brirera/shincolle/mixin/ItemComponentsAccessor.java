package com.brirera.shincolle.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.class_1792.class)
public interface ItemComponentsAccessor {

    @org.spongepowered.asm.mixin.Mutable
    @org.spongepowered.asm.mixin.gen.Accessor("components")
    void shincolle$setComponents(net.minecraft.class_9323 components);
}
