/*
 * Holds the two built-in fluids, water and lava, as static singletons and indexes them by name in
 * an insertion-ordered map that is filled when the class initialises. Name, block and
 * vanilla-fluid lookups all resolve to these same two instances, so callers can compare fluids
 * with ==. FluidStack uses getFluid and getFluidName to round-trip stacks through NBT.
 */
package com.brirera.shincolle.compat.fluids;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * 精简的流体注册表：硬编码水 / 岩浆两枚单例，并提供 {@code getFluid(String)}/{@code getFluidName}
 * 互转与 {@code getRegisteredFluids} 访问。
 *
 * <p>注册时机：类加载即登记两条记录。</p>
 */
public final class FluidRegistry {

    /** 原版水 */
    public static final Fluid WATER = new Fluid("water", Blocks.WATER, Fluids.WATER,
            300, 0, 1000);
    /** 原版岩浆 */
    public static final Fluid LAVA = new Fluid("lava", Blocks.LAVA, Fluids.LAVA,
            1300, 15, 3000);

    /**
     * Insertion order keeps water before lava whenever the map is iterated.
     */
    private static final Map<String, Fluid> FLUIDS = new LinkedHashMap<>();

    static {
        // Static initialisers run in textual order, so WATER and LAVA already exist when these
        // puts execute.
        FLUIDS.put(WATER.getName(), WATER);
        FLUIDS.put(LAVA.getName(), LAVA);
    }

    private FluidRegistry() {}

    public static Fluid getFluid(String name) {
        // A null or unknown name gives null; loadFluidStackFromNBT treats that as an unreadable
        // stack.
        return name == null ? null : FLUIDS.get(name);
    }

    public static String getFluidName(Fluid fluid) {
        return fluid == null ? null : fluid.getName();
    }

    public static String getFluidName(FluidStack stack) {
        return stack == null ? null : getFluidName(stack.getFluid());
    }

    public static boolean isFluidRegistered(String name) {
        return FLUIDS.containsKey(name);
    }

    public static Map<String, Fluid> getRegisteredFluids() {
        // The live map is returned, so a put or remove by a caller changes what getFluid and
        // isFluidRegistered see.
        return FLUIDS;
    }

    /**
     * 方块 -> Fluid 反查，仅识别原版水和岩浆方块。
     */
    public static Fluid lookupFluidForBlock(Block block) {
        if (block == Blocks.WATER) return WATER;
        if (block == Blocks.LAVA) return LAVA;
        return null;
    }

    /**
     * 原版流体 -> 本仓库 Fluid 的查找，流动与静止形态都能匹配。
     */
    public static Fluid fromVanilla(net.minecraft.world.level.material.Fluid f) {
        if (f == null) return null;
        if (f.isSame(Fluids.WATER)) return WATER;
        if (f.isSame(Fluids.LAVA)) return LAVA;
        return null;
    }
}
