package com.brirera.shincolle.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.class_9279.class)
public interface CustomDataAccessor {

    @org.spongepowered.asm.mixin.gen.Invoker("<init>")
    static net.minecraft.class_9279 shincolle$create(net.minecraft.class_2487 nbt) {
        // Never runs; Mixin replaces the body with a constructor call.
        throw new AssertionError();
    }
}
