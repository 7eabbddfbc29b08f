// Stand-in for the NeoForge API: NeoForge's own registered objects the mod names (the vanilla fluid types).
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeMod {
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(Fluids.WATER.getFluidType());

    private NeoForgeMod() {}
}
