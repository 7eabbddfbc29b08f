// Stand-in for the NeoForge API: an amount (in mB) of one fluid.
package net.neoforged.neoforge.fluids;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);
    private static final Codec<Fluid> FLUID_CODEC = ResourceLocation.CODEC.xmap(BuiltInRegistries.FLUID::get, BuiltInRegistries.FLUID::getKey);
    /** {id, amount}; the empty stack is not encodable. */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            FLUID_CODEC.fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount)).apply(i, FluidStack::new));
    /** Like CODEC, with the empty stack as an empty map. */
    public static final Codec<FluidStack> OPTIONAL_CODEC = new Codec<>() {
        @Override public <T> DataResult<Pair<FluidStack, T>> decode(DynamicOps<T> ops, T input) {
            return CODEC.decode(ops, input).result().map(DataResult::success).orElseGet(() -> DataResult.success(Pair.of(EMPTY, input)));
        }

        @Override public <T> DataResult<T> encode(FluidStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.createMap(java.util.Map.of())) : CODEC.encode(input, ops, prefix);
        }
    };
    /** The amount (0 for the empty stack), then the fluid's id. */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.getAmount());
                // No data components follow the id here, unlike NeoForge, which also sends the
                // stack's component patch.
                if (!stack.isEmpty()) buf.writeResourceLocation(BuiltInRegistries.FLUID.getKey(stack.getFluid()));
            },
            buf -> {
                int amount = buf.readVarInt();
                return amount <= 0 ? EMPTY : new FluidStack(BuiltInRegistries.FLUID.get(buf.readResourceLocation()), amount);
            });
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public FluidType getFluidType() { return getFluid().getFluidType(); }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack.");
        this.amount = amount;
    }

    public void grow(int added) { setAmount(amount + added); }

    public void shrink(int removed) { setAmount(amount - removed); }

    public boolean isEmpty() { return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0; }

    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }

    public FluidStack copyWithAmount(int amount) { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }

    public static boolean isSameFluid(FluidStack first, FluidStack second) { return first.getFluid() == second.getFluid(); }

    /**
     * This stub keeps no data components, so only the fluids are compared; NeoForge also requires
     * equal components.
     */
    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) { return isSameFluid(first, second); }

    public static boolean matches(FluidStack first, FluidStack second) { return first.getAmount() == second.getAmount() && isSameFluid(first, second); }

    public Component getDisplayName() { return getHoverName(); }

    public Component getHoverName() { return Component.translatable(getFluidType().getDescriptionId()); }

    /** {id, amount}; the empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider provider, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        tag.putInt("amount", amount);
        return tag;
    }

    public Tag save(HolderLookup.Provider provider) { return save(provider, new CompoundTag()); }

    public static Optional<FluidStack> parse(HolderLookup.Provider provider, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) return Optional.empty();
        Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.parse(compound.getString("id")));
        // Any stored amount is accepted, so an amount of zero or less gives a present but empty
        // stack; NeoForge's codec requires a positive amount and returns an empty Optional
        // instead.
        return fluid == null || fluid == Fluids.EMPTY ? Optional.empty() : Optional.of(new FluidStack(fluid, compound.getInt("amount")));
    }

    public static FluidStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(provider, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getAmount() + " " + getFluid(); }
}
