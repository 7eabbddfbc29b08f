// Stand-in for the game API: particle options carrying a block state.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    /** The block travels by its id (the stand-in sends the block's default state). */
    public static final MapCodec<BlockParticleOption> CODEC = ResourceLocation.CODEC.fieldOf("block_state").xmap(
        id -> new BlockParticleOption(ParticleTypes.BLOCK, BuiltInRegistries.BLOCK.get(id).defaultBlockState()), o -> BuiltInRegistries.BLOCK.getKey(o.state.getBlock()));
    /**
     * Both codecs decode every option as ParticleTypes.BLOCK, unlike the game, which builds them
     * from a particle type argument so that the encoded type is kept.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockParticleOption> STREAM_CODEC = ResourceLocation.STREAM_CODEC.<BlockParticleOption>map(
        id -> new BlockParticleOption(ParticleTypes.BLOCK, BuiltInRegistries.BLOCK.get(id).defaultBlockState()), o -> BuiltInRegistries.BLOCK.getKey(o.state.getBlock())).cast();
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override public ParticleType<BlockParticleOption> getType() { return type; }
}
