/*
 * Mixin accessor with setters for three final fields of BlockBehaviour: explosion resistance,
 * random ticking and sound type. @Mutable removes final so a built block can still be changed.
 */
package com.brirera.shincolle.mixin;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockBehaviour.class)
public interface BlockBehaviourAccessor {

    @Mutable
    @Accessor("explosionResistance")
    void shincolle$setExplosionResistance(float resistance);

    @Mutable
    @Accessor("isRandomlyTicking")
    void shincolle$setRandomlyTicking(boolean ticking);

    @Mutable
    @Accessor("soundType")
    void shincolle$setSoundType(SoundType type);
}
