// Stand-in for the game API: a kind of fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.Blocks;

public abstract class Fluid {
    private final FluidState defaultFluidState = new FluidState(this, 0, false);

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public Item getBucket() { return Items.AIR; }

    /** NeoForge: the fluid's type (name and sounds; no sounds here, so callers use their fallback). */
    public net.neoforged.neoforge.fluids.FluidType getFluidType() {
        // Each call builds a new FluidType, so two calls never give the same object, whereas
        // NeoForge hands back one shared type per fluid.
        return new net.neoforged.neoforge.fluids.FluidType("block." + BuiltInRegistries.FLUID.getKey(this).toLanguageKey(), java.util.Map.of());
    }

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }

    public boolean isSource(FluidState state) { return false; }

    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }

    BlockState legacyBlock(FluidState state) { return createLegacyBlock(state); }

    @Override public String toString() { return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}"; }
}
