/*
 * Opens CustomData's constructor so a CustomData can be built straight from a CompoundTag.
 */
package com.brirera.shincolle.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.world.item.component.CustomData.class)
public interface CustomDataAccessor {

    @org.spongepowered.asm.mixin.gen.Invoker("<init>")
    static net.minecraft.world.item.component.CustomData shincolle$create(net.minecraft.nbt.CompoundTag nbt) {
        // Mixin replaces this body when the invoker is applied.
        throw new AssertionError();
    }
}
