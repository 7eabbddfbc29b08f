/*
 * Mixin accessor with setters for four final per-state fields of BlockStateBase: destroy speed,
 * light emission, occlusion and whether the correct tool is needed for drops. Each is @Mutable so
 * it can be written after the state is built.
 */
package com.brirera.shincolle.mixin;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockBehaviour.BlockStateBase.class)
public interface BlockStateBaseAccessor {

    @Mutable
    @Accessor("destroySpeed")
    void shincolle$setDestroySpeed(float speed);

    @Mutable
    @Accessor("lightEmission")
    void shincolle$setLightEmission(int light);

    @Mutable
    @Accessor("canOcclude")
    void shincolle$setCanOcclude(boolean occludes);

    @Mutable
    @Accessor("requiresCorrectToolForDrops")
    void shincolle$setRequiresCorrectToolForDrops(boolean requires);
}
