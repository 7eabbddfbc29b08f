// Stand-in for the game API: the vanilla fluids, registered under minecraft ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * The game builds water and lava from dedicated fluid classes, not one shared class taking a
 * source flag and suppliers.
 */
public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid(false, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Items.WATER_BUCKET, () -> Blocks.WATER));
    public static final FlowingFluid WATER = register("water", new FlowingFluid(true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Items.WATER_BUCKET, () -> Blocks.WATER));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid(false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Items.LAVA_BUCKET, () -> Blocks.LAVA));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(true, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Items.LAVA_BUCKET, () -> Blocks.LAVA));

    private static <T extends Fluid> T register(String id, T fluid) { return Registry.register(BuiltInRegistries.FLUID, id, fluid); }

    static final class EmptyFluid extends Fluid {}
}
