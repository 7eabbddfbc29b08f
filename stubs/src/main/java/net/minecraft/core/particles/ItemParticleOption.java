// Stand-in for the game API: particle options carrying an item stack.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    /**
     * Saves only the item id, so count and components are lost. The game's codec saves the whole
     * stack.
     */
    public static final MapCodec<ItemParticleOption> CODEC = ResourceLocation.CODEC.fieldOf("item").xmap(
        id -> new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(BuiltInRegistries.ITEM.get(id))), o -> BuiltInRegistries.ITEM.getKey(o.itemStack.getItem()));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemParticleOption> STREAM_CODEC = StreamCodec.of(
        (b, v) -> ItemStack.OPTIONAL_STREAM_CODEC.encode(b, v.itemStack), b -> new ItemParticleOption(ParticleTypes.ITEM, ItemStack.OPTIONAL_STREAM_CODEC.decode(b)));
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    /**
     * Empty stacks are accepted here. The game's constructor throws IllegalArgumentException for
     * them.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        this.type = type;
        this.itemStack = itemStack.copy();
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
}
