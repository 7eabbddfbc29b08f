package com.brirera.shincolle.mixin;

import net.minecraft.class_1792;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1792.class)
public interface ItemAccessor {

    @Mutable
    @Accessor("maxStackSize")
    void shincolle$setMaxStackSize(int size);

    @Mutable
    @Accessor("maxDamage")
    void shincolle$setMaxDamage(int damage);

    @Mutable
    @Accessor("craftingRemainingItem")
    void shincolle$setCraftingRemainingItem(class_1792 craftingRemainingItem);
}
