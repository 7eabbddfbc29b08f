// Stand-in for the game API: a block position in a named dimension.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.fieldOf("dimension").forGetter((GlobalPos g) -> g.dimension().location()),
        BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(i, (d, p) -> new GlobalPos(ResourceKey.create(Registries.DIMENSION, d), p)));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) { return new GlobalPos(dimension, pos); }
}
