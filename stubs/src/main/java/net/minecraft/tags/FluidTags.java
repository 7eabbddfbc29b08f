// Stand-in for the game API: vanilla fluid tag keys (members are bound from data files or by the host).
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class FluidTags {
    public static final TagKey<Fluid> LAVA = create("lava");
    public static final TagKey<Fluid> WATER = create("water");

    private FluidTags() {}

    public static TagKey<Fluid> create(String name) { return TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name)); }
}
